/*
 * Checks the arguments of each dummy1 overload before passing the call on to the DummyBizlet given
 * to init. Every check runs and adds its violation to one shared InputValues, so a single
 * BizletValidationException can report all bad arguments at once. The wrapped bizlet is called
 * only when no violation was recorded. init must run before any dummy1 call, because the bizlet
 * field is set only there.
 */
package com.selnolia.dcm.bizlet;

public class DummyBizletValidator extends BizletValidator implements DummyBizlet {
    protected DummyBizlet bizlet;

    protected String getBizletName() {
	return "DummyBizlet";
    }

    public void init(Bizlet bizlet) {
	super.init(bizlet);
	// The cast throws ClassCastException when the bizlet passed in is not a DummyBizlet.
	this.bizlet =(DummyBizlet)bizlet;

    }

    public final BizletResponse dummy1(String stringParam, Long longParam,DummyBean dummyBean) {
	// errors is only ever assigned from addViolation, so it stays null while every check passes,
	// and null means the call may go ahead.
	InputValues errors=null;
	System.err.println("====== calling dummy1 : "+stringParam+"  :: "+longParam);

	// input validation logic here
	if(stringParam==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"stringParam"));
	}

	else if(stringParam.length()<=9) {
	    // A string of nine characters or fewer fails: "abcdefghij" (10) passes, "abc" fails. The
	    // else means a null string reports only the null violation.
	    errors=addViolation(errors,new ExpressionConstraintViolation(getBizletName(),"stringParam",stringParam,"stringParam.length()>9"));
	}

	if(longParam==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"longParam"));
	} else {

	long longValue=longParam.longValue();
	// The allowed range is 0 to 100 inclusive, so 0 and 100 pass while -1 and 101 fail.
	if(longValue<0 ||longValue>100) {
	    
	    errors=addViolation(errors,new LongRangeConstraintViolation(getBizletName(),
									"longParam",
									longParam,
									new Long(0),
									new Long(100))
				);
	}
	}

	if(dummyBean==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"dummyBean"));
	}
	if(errors!=null) {
	 // Each parameter not yet held in errors is added with its plain value, so the exception
	 // carries every argument, not only the failing ones.
	 if(!errors.contains("stringParam"))   errors.addInputValue("stringParam",new InputValue(getBizletName(),"stringParam",stringParam));
	 if(!errors.contains("longParam"))  errors.addInputValue("longParam",new InputValue(getBizletName(),"longParam",longParam));
	 if(!errors.contains("dummyBean"))  errors.addInputValue("dummyBean",new InputValue(getBizletName(),"dummyBean",dummyBean));

	 throw new BizletValidationException(errors);	    
	}

	// Reached only when no check failed.
	return bizlet.dummy1(stringParam, longParam,dummyBean);
    }

    /**
     * Applies the same string and range rules as the three-argument overload, without the
     * dummyBean check.
     */
    public final BizletResponse dummy1(String stringParam, Long longParam) {
	InputValues errors=null;
	System.err.println("====== calling dummy1 : "+stringParam+"  :: "+longParam);

	// input validation logic here
	if(stringParam==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"stringParam"));
	}

	else if(stringParam.length()<=9) {
	    errors=addViolation(errors,new ExpressionConstraintViolation(getBizletName(),"stringParam",stringParam,"stringParam.length()>9"));
	}

	if(longParam==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"longParam"));
	} else {

	long longValue=longParam.longValue();
	if(longValue<0 ||longValue>100) {
	    
	    errors=addViolation(errors,new LongRangeConstraintViolation(getBizletName(),
									"longParam",
									longParam,
									new Long(0),
									new Long(100))
				);
	}
	}

	if(errors!=null) {
	 if(!errors.contains("stringParam"))   errors.addInputValue("stringParam",new InputValue(getBizletName(),"stringParam",stringParam));
	 if(!errors.contains("longParam"))  errors.addInputValue("longParam",new InputValue(getBizletName(),"longParam",longParam));
	 throw new BizletValidationException(errors);	    
	}

	return bizlet.dummy1(stringParam, longParam);
    }
    
    public final BizletResponse dummy1(String stringParam) {
	InputValues errors=null;
	System.err.println("====== calling dummy1 : "+stringParam+" ----");
	
	// input validation logic here
	if(stringParam==null) {
	    errors=addViolation(errors,new NullConstraintViolation(getBizletName(),"stringParam"));
	}

	else if(stringParam.length()<=9) {
	    errors=addViolation(errors,new ExpressionConstraintViolation(getBizletName(),"stringParam",stringParam,"stringParam.length()>9"));
	}

	// Unlike the other overloads, this one throws without adding the input values of parameters
	// that passed.
	if(errors!=null) throw new BizletValidationException(errors);
	
	return bizlet.dummy1(stringParam);
    }

}
