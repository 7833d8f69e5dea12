/*
 * Writes the Java source of a simple bean class into a PrintWriter, one segment per visit method,
 * and wraps each segment in start and end marker comments that name it. The file comes out in call
 * order: visitFileHeader for the package and imports, then one bean header that opens the class
 * brace, then member segments, then visitBeanFooter to close the brace, and last visitFileFooter.
 * Generated field names come from the names passed in, with the first letter lower-cased by
 * toVarName, so the getter and setter for one property share a field.
 */
package com.selnolia.dataservices;

import java.io.PrintWriter;

public class BeanGeneratorVisitorDefault implements BeanGeneratorVisitor
{
  /**
   * Superclass for bizobj beans with no parent, and also the parameter type of the add method
   * those beans get, so changing it changes both.
   */
  String dataBeanName = "DataBean";
  
  /**
   * Fixes the generated package and imports whole packages, so every type named by later segments
   * must resolve through these wildcards or java.lang.
   */
  public void visitFileHeader(PrintWriter pw)
  {
    pw.println();
    pw.println("/* start of FILE_HEADER_SEGMENT */");
    pw.println("/* Generated using BeanGeneratorVisitorDefault */");
    pw.println("");
    pw.println("package com.selnolia.bean.simple;");
    pw.println("");
    pw.println("import java.sql.*;");
    pw.println("import java.math.*;");
    pw.println("import java.util.*;");
    pw.println("import java.io.*;");
    pw.println("");
    pw.println("import com.selnolia.api.dataservices.*;");
    pw.println("import com.selnolia.dataservices.*;");
    pw.println("import com.selnolia.dcm.util.*;");
    pw.println("");
    pw.println("/* end of FILE_HEADER_SEGMENT */");
    pw.println();
  }

  /**
   * For name "Order" emits "public class OrderBean extends AbstractOrderBean" and an opening brace
   * that stays open until visitBeanFooter.
   */
  public void visitLinkedObjBeanHeader(PrintWriter pw, String name)
  {
    pw.println();
    pw.println("/* start of LINKEDOBJ_BEAN_HEADER_SEGMENT */");
    pw.println("public class " + name + "Bean extends Abstract" + name + "Bean");
    pw.println("{");
    pw.println("/* end of LINKEDOBJ_BEAN_HEADER_SEGMENT */");
    pw.println();
  }

  /**
   * The generated class has only the DsElement constructor, which passes its argument to the
   * superclass, and no no-argument constructor.
   */
  public void visitDsElementBeanHeader(PrintWriter pw, String name)
  {
    pw.println();
    pw.println("/* start of DSELEMENT_BEAN_HEADER_SEGMENT */");
    pw.println("public class " + name + "Bean extends DsElementBean");
    pw.println("{");
    pw.println("    public " + name + "Bean(DsElement el)");
    pw.println("    {");
    pw.println("        super(el);");
    pw.println("    }");
    pw.println("/* end of DSELEMENT_BEAN_HEADER_SEGMENT */");
    pw.println();
  }

  /**
   * Closes the class brace opened by a bean header, so call it once per header.
   */
  public void visitBeanFooter(PrintWriter pw)
  {
    pw.println();
    pw.println("/* start of BEAN_FOOTER_SEGMENT */");
    pw.println("}");
    pw.println("/* end of BEAN_FOOTER_SEGMENT */");
    pw.println();
  }

  public void visitFileFooter(PrintWriter pw)
  {
    pw.println();
    pw.println("/* start of FILE_FOOTER_SEGMENT */");
    pw.println("/*");
    pw.println("End-of-file");
    pw.println("*/");
    pw.println("/* end of FILE_FOOTER_SEGMENT */");
  }

  /**
   * For itemName "Order" emits a Vector field orderList, getOrderBean(index), getOrderCount() and
   * getOrderVector(), which returns the field itself. propertyName and baseItemName appear only
   * inside comments. deprecatedVectorMethodMessage is pasted as it stands above the Vector getter,
   * so it must already be valid Java comment text.
   */
  public void visitListGetter(PrintWriter pw, String itemName, String propertyName, String baseItemName, String deprecatedVectorMethodMessage)
  {
    pw.println();
    pw.println("    /* start of LIST_GETTER_SEGMENT */");
    pw.println("    public Vector " + toVarName(itemName) + "List = new Vector();");
    pw.println("    public " + itemName + "Bean get" + itemName + "Bean(int index)");
    pw.println("    {");
    pw.println("        /* propertyName=" + propertyName + " */");
    pw.println("        /* baseItemName=" + baseItemName + " */");
    pw.println("        return (" + itemName + "Bean) " + toVarName(itemName) + "List.get(index);");
    pw.println("    }");
    pw.println("");
    pw.println("    public int get" + itemName + "Count()");
    pw.println("    {");
    pw.println("        return " + toVarName(itemName) + "List.size();");
    pw.println("    }");
    pw.println("");
    pw.println("     " + deprecatedVectorMethodMessage + "");
    pw.println("    public Vector get" + itemName + "Vector()");
    pw.println("    {");
    pw.println("        return " + toVarName(itemName) + "List;");
    pw.println("    }");
    pw.println("");
    pw.println("    /* end of LIST_GETTER_SEGMENT */");
    pw.println();
  }

  /**
   * The emitted iterator getter never reads the list field and always throws
   * UnsupportedOperationException.
   */
  public void visitListGetterIterator(PrintWriter pw, String itemName, String propertyName)
  {
    pw.println();
    pw.println("    /* start of LIST_GETTER_ITERATOR_SEGMENT */");
    pw.println("    public ListIterator get" + itemName + "Iterator()");
    pw.println("    {");
    pw.println("        /* propertyName=" + propertyName + "*/");
    pw.println("        //return null;");
    pw.println("        throw new UnsupportedOperationException(\"Please report this error to Pat Doe\");");
    pw.println("    }");
    pw.println("    /* end of LIST_GETTER_ITERATOR_SEGMENT */");
    pw.println();
  }

  /**
   * For "Header" emits a field headerBean that starts null, and getHeaderBean() to return it; no
   * setter is generated here.
   */
  public void visitHeaderGetter(PrintWriter pw, String propertyName)
  {
    pw.println();
    pw.println("    /* start of HEADER_GETTER_SEGMENT */");
    pw.println("    public " + propertyName + "Bean " + toVarName(propertyName) + "Bean = null;");
    pw.println("    public " + propertyName + "Bean get" + propertyName + "Bean()");
    pw.println("    {");
    pw.println("        return " + toVarName(propertyName) + "Bean;");
    pw.println("    }");
    pw.println("    /* end of HEADER_GETTER_SEGMENT */");
    pw.println();
  }

  /**
   * The emitted checkPermission ignores its argument and always throws
   * UnsupportedOperationException.
   */
  public void visitEntitlementCheck(PrintWriter pw)
  {
    pw.println();
    pw.println("    /* start of ENTITLEMENT_CHECK_SEGMENT */");
    pw.println("    public boolean checkPermission(int thisPermission)");
    pw.println("    {");
    pw.println("        throw new UnsupportedOperationException(\"Please report this error to Pat Doe\");");
    pw.println("        //return false;");
    pw.println("    }");
    pw.println("    /* end of ENTITLEMENT_CHECK_SEGMENT */");
    pw.println();
  }

  /**
   * abs is printed between "public" and "class", so "abstract" gives "public abstract class
   * OrderBean". A non-null parentName is used as the superclass exactly as given; null falls back
   * to dataBeanName.
   */
  public void visitBizObjBeanHeader(PrintWriter pw, String name, String parentName, String abs)
  {
    pw.println();
    pw.println("/* start of BIZOBJ_BEAN_HEADER_SEGMENT */");
    pw.print("public " + abs + " class " + name + "Bean");
    if (parentName != null)
    {
      pw.println(" extends " + parentName);
    }
    else
    {
      pw.println(" extends " + dataBeanName);
    }
    pw.println("{");
    pw.println("    public " + name + "Bean()");
    pw.println("        throws DataServicesException");
    pw.println("    {");
    pw.println("        super();");
    pw.println("    }");
    pw.println("");
    pw.println("    public " + name + "Bean(DsElement obj)");
    pw.println("    {");
    pw.println("        super(obj);");
    pw.println("    }");
    pw.println("");
    // The String constructor body is empty, so it implicitly calls the superclass no-argument
    // constructor and never uses fn.
    pw.println("    public " + name + "Bean(String fn)");
    pw.println("        throws IOException, DataServicesException");
    pw.println("    {");
    pw.println("    }");
    pw.println("");
    pw.println("    public String getBizobjName()");
    pw.println("    {");
    pw.println("        return \"" + name + "\";");
    pw.println("    }");
    pw.println();
    pw.println("    public void add(" + dataBeanName + " dataBean) throws DataServicesException");
    pw.println("    {");
    pw.println("        return;");
    pw.println("    }");
    pw.println();
    pw.println("    /* end of BIZOBJ_BEAN_HEADER_SEGMENT */");
    pw.println("");
  }

  /**
   * For "Amount" with returnType BigDecimal this emits the field amount and getAmount();
   * accessorName is only recorded in a comment. visitDataSetter assigns to this same field, so
   * both must be called with the same propertyName into the same class.
   */
  public void visitDataGetter(PrintWriter pw, String returnType, String propertyName, String accessorName)
  {
    pw.println();
    pw.println("    /* start of DATA_GETTER_SEGMENT */");
    pw.println("    public " + returnType + " " + toVarName(propertyName) + ";");
    pw.println("    public " + returnType + " get" + propertyName + "()");
    pw.println("    {");
    pw.println("        /* accessorName=" + accessorName + " */");
    pw.println("        return " + toVarName(propertyName) + ";");
    pw.println("    }");
    pw.println("    /* end of DATA_GETTER_SEGMENT */");
    pw.println();
  }

  /**
   * The setter stores value straight into the field named toVarName(propertyName), so dataType
   * must be assignable to that field's type. parentName and mutatorName appear only as comments.
   */
  public void visitDataSetter(
    PrintWriter pw,
    String propertyName,
    String dataType,
    String parentName,
    String mutatorName)
  {    
    pw.println();
    pw.println("    /* start of DATA_SETTER_SEGMENT */");
    pw.println("    public void set" + propertyName + " (" + dataType + " value)");
    pw.println("        throws DataServicesException");
    pw.println("    {");
    pw.println("        /* parentName=" + parentName + " */");
    pw.println("        /* mutatorName=" + mutatorName + " */");
    pw.println("        " + toVarName(propertyName) + " = value;");
    pw.println("    }");
    pw.println("    /* end of DATA_SETTER_SEGMENT */");
    pw.println();
  }
  
  /**
   * type is pasted in as the return expression, so it must be an int-valued Java expression.
   */
  public void visitTypeGetter(PrintWriter pw, String type)
  {
    pw.println();
    pw.println("    /* start of TYPE_GETTER_SEGMENT */");
    pw.println("    public int getBizobjType()");
    pw.println("    {");
    pw.println("        return " + type + ";");
    pw.println("    }");
    pw.println("    /* end of TYPE_GETTER_SEGMENT */");
    pw.println();
  }
  
  
  public void visitKeyGetter(PrintWriter pw)
  {
    pw.println();
    pw.println("    /* start of KEY_GETTER_SEGMENT */");
    pw.println("    public void generateKeys()throws DataServicesException");
    pw.println("    {");
    pw.println("        return;");
    pw.println("    }");
    pw.println("    /* end of KEY_GETTER_SEGMENT */");
    pw.println();
  }
  
  /**
   * Lower-cases only the first character: "OrderItem" becomes "orderItem", and "orderItem" comes
   * back as it is. A null name throws NullPointerException, and an empty one throws
   * StringIndexOutOfBoundsException from charAt(0).
   */
  String toVarName(String name)
  {
    if (Character.isLowerCase(name.charAt(0))) return name;
    return Character.toLowerCase(name.charAt(0))+name.substring(1);
  }

  
}
