/*
 * Immutable pair of an element name and the handler class to instantiate for it.
 * getHandlerClassName returns null instead of failing when no class was given.
 */
package com.selnolia.api.xml;

public class DispatchConfig {
	public DispatchConfig(String handlerElementName, Class handlerClass) {
		this.handlerElementName = handlerElementName;
		this.handlerClass = handlerClass;
	}

	public String getHandlerElementName() {
		return handlerElementName;
	}

	public Class getHandlerClass() {
		return handlerClass;
	}

	public String getHandlerClassName() {
		if (handlerClass == null)
			return null;
		else
			return handlerClass.getName();
	}

	private String handlerElementName;

	private Class handlerClass;
}
