/*
 * Base class for invokers that hand the current request on to a JSP. init stores the request,
 * response, session and context, then lets the subclass set up its variables. invoke has the
 * subclass read its parameters, publishes this invoker on the request, and then forwards or
 * includes the resource named by JSPID. init must come before invoke, because invoke uses the
 * stored request. The four request objects are transient, so after deserialization they are null
 * until init runs again.
 */
package com.selnolia.dcm.bizlet;

import com.selnolia.dcm.core.SelnoliaContext;
import com.selnolia.dcm.core.SelnoliaDispatcher;
import com.selnolia.dcm.core.SelnoliaRequest;
import com.selnolia.dcm.core.SelnoliaResponse;
import com.selnolia.dcm.core.SelnoliaSession;
import com.selnolia.dcm.core.ControllerException;

import java.io.IOException;
import java.io.Serializable;

public abstract class JSPInvoker implements Invoker,Serializable  {
    public final static String FORWARD_OPERATION="forward";
    public final static String INCLUDE_OPERATION="include";
    protected String JSPID;

    protected transient SelnoliaRequest request;
    protected transient SelnoliaResponse response;
    protected transient SelnoliaSession session;
    protected transient SelnoliaContext context;


    protected JSPInvoker(String JSPID) {
	this.JSPID=JSPID;
    }

    protected abstract BizletResponse pickupSignature(ParameterAccessor accessor) throws BizletException;

    protected abstract void initializeVariables() throws BizletException;

    public void init(SelnoliaRequest request, SelnoliaResponse response, SelnoliaSession session, SelnoliaContext context) throws BizletException{
	this.request=request;
	this.response=response;
	this.session=session;
	this.context=context;
	// Runs after the four fields are set, so subclasses can read them here.
	initializeVariables();
    }
    
    public BizletResponse invoke(String operationName, ParameterAccessor accessor) throws BizletException {
	BizletResponse result;
	
	//check and set parameters
	result=pickupSignature(accessor);

	// Set before dispatching, so the JSP reached by forward or include can find this invoker under
	// "jsp.invoker".
	request.setAttribute("jsp.invoker",this);
	
	// Names are matched exactly. An unknown name throws only after pickupSignature has run and the
	// attribute has been set.
	if (operationName.equals(FORWARD_OPERATION)) {
	    forward();
	}else if(operationName.equals(INCLUDE_OPERATION)) {
	    include();
	}else {
	    throw new InvalidOperationException("Operation ["+operationName+"] not valid");
	}

	return result;
    }

    protected void forward() throws BizletException {
	String resource=getJSPName();
	SelnoliaDispatcher rd=request.getSelnoliaDispatcher(resource);

	// Both IOException and ControllerException are wrapped in BizletException, so callers only
	// handle that type.
	try {
	    rd.forward(request,response);
	}catch(IOException ex) {
	    throw new BizletException("Error forarding to JSP "+resource,ex);
	}catch(ControllerException ex) {
	    throw new BizletException("Error forarding to JSP "+resource,ex);
	}

    }

    protected void include() throws BizletException {
	String resource=getJSPName();
	SelnoliaDispatcher rd=request.getSelnoliaDispatcher(resource);

	try {
	    rd.include(request,response);
	}catch(IOException ex) {
	    throw new BizletException("Error including JSP "+resource,ex);
	}catch(ControllerException ex) {
	    throw new BizletException("Error including JSP "+resource,ex);
	}

    }

    /**
     * Protected, so a subclass can map JSPID to a different resource path.
     */
    protected String getJSPName() {
       
	return JSPID;
    }
}
