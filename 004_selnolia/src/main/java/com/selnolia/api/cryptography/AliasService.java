/*
 * A crypto service that stands in for another service named by its original name.
 */
package com.selnolia.api.cryptography;

public interface AliasService extends CryptoService
{
  String getOriginalServiceName();
  void setOriginalServiceName(String originalServiceName);
}
