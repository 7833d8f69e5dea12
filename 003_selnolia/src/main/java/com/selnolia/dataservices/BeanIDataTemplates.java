/*
 * Holds the file header template for IData interfaces, which puts them in com.selnolia.bean.simple
 * and imports IData and IDataList.
 */
package com.selnolia.dataservices;

public interface BeanIDataTemplates
{
  /**
   * ${BIZOBJ} and ${DATAOBJDESC} are filled per object, the same way as in the IAcc header.
   */
  String IDATA_FILE_HEADER_SEGMENT =
    "/**\n" +
    " * \n" +
    " *\n" +
    " **/\n" +
    "package com.selnolia.bean.simple;\n" +
    "\n" +
    "import com.selnolia.api.dataservices.IData;\n" +
    "import com.selnolia.api.dataservices.IDataList;\n" +
    "\n" +
    "/**\n" +
    " * Full interface to the ${BIZOBJ} data object.\n" + 
    " * ${DATAOBJDESC}\n" +
    " * \n" +
    " * <p><em>This file was automatically generated from the ${BIZOBJ}\n" +
    " * data object by com.selnolia.dataservices.BeanGenerator\n" +
    " * Please do not modify this file directly.\n" +
    " * If you wish to modify or extend the behavior of this\n" +
    " * class, please create a sub interface.</em></p>\n" +
    " *\n" +
    " **/\n" +
    "\n";
}
