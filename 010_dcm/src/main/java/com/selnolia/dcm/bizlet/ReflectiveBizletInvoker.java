package com.selnolia.dcm.bizlet;

import com.selnolia.api.exception.SelnoliaException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Invokes a public procedure of the bizlet given to init(Bizlet) (a validator wrapping the
 * implementation, or the implementation itself) by reflection. Among the procedures of that name,
 * the one with the most parameters whose names are all given is called; each argument is read
 * from the accessor by its parameter name and type. Parameter names come from the class files,
 * so bizlets are compiled with -parameters.
 */
public class ReflectiveBizletInvoker extends BizletInvoker {

    private static final Logger log = Logger.getLogger(ReflectiveBizletInvoker.class);

    public ReflectiveBizletInvoker() {
    }

    public BizletResponse invoke(String procedure, ParameterAccessor params) throws SelnoliaException {
        Set given = new HashSet();
        for (Iterator it = params.getParameterNames(); it.hasNext(); ) {
            given.add(it.next());
        }
        Method method = findProcedure(procedure, given);
        Parameter[] formal = method.getParameters();
        Object[] args = new Object[formal.length];
        for (int i = 0; i < formal.length; i++) {
            args[i] = params.getObject(formal[i].getType(), formal[i].getName());
        }
        if (log.isDebugEnabled()) {
            log.debug("Invoking " + method);
        }
        Object result;
        try {
            result = method.invoke(m_bizlet, args);
        } catch (InvocationTargetException e) {
            Throwable t = e.getTargetException();
            // The bizlet's own exceptions (validation failures among them) reach the caller as is.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            if (t instanceof SelnoliaException) {
                throw (SelnoliaException) t;
            }
            throw new BizletException("Bizlet procedure " + procedure + " failed", (Exception) t);
        } catch (IllegalAccessException e) {
            throw new BizletException("Bizlet procedure " + procedure + " not accessible", e);
        }
        parameters = null;
        return adjustReturnType(result, method.getReturnType().getName());
    }

    /**
     * The public procedure of that name with the most parameters, all of them given.
     */
    protected Method findProcedure(String procedure, Set given) throws BizletException {
        if (m_bizlet == null) {
            throw new BizletException("No bizlet to invoke " + procedure + " on");
        }
        Method best = null;
        Method[] methods = m_bizlet.getClass().getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            if (!m.getName().equals(procedure) || (best != null && m.getParameterCount() <= best.getParameterCount())) {
                continue;
            }
            Parameter[] formal = m.getParameters();
            boolean allGiven = true;
            for (int j = 0; j < formal.length && allGiven; j++) {
                allGiven = given.contains(formal[j].getName());
            }
            if (allGiven) {
                best = m;
            }
        }
        if (best == null) {
            throw new BizletException("No procedure " + procedure + " of " + m_bizlet.getClass().getName()
                + " takes the parameters " + given);
        }
        return best;
    }

    protected void prepareParameterList() throws BizletException {
        if (parameters == null) {
            parameters = new Hashtable();
        }
    }

    /**
     * A returned parameter, which must be of the type asked for.
     */
    public Object getObject(Class type, String name) throws BizletException {
        prepareParameterList();
        Object value = parameters.get(name);
        if (value != null && !type.isInstance(value)) {
            throw new BizletUnsupportedConversionException("Can't convert " + value.getClass().getName() + " to " + type.getName());
        }
        return value;
    }

    public Object getObject(String className, String name) throws BizletException {
        try {
            return getObject(Class.forName(className), name);
        } catch (ClassNotFoundException e) {
            throw new BizletUnsupportedConversionException("Class not found " + className, e);
        }
    }

    public Iterator getParameterNames() throws BizletException {
        prepareParameterList();
        return parameters.keySet().iterator();
    }
}
