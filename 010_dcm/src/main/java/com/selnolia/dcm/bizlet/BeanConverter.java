/*
 * Both convert overloads ignore their arguments and always return null.
 */
package com.selnolia.dcm.bizlet;

public class BeanConverter implements Converter
{

    public Object convert(Class beanClass, ParameterAccessor parameters)
    {
        return null;
    }

    public Object convert(String beanType, ParameterAccessor parameters)
    {
	return null;
    }
}
