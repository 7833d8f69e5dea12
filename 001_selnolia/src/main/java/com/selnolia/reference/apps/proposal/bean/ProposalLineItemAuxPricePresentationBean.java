package com.selnolia.reference.apps.proposal.bean;

import com.selnolia.api.apps.commerce.CommerceUtils;
import com.selnolia.api.apps.orderMgmt.oil.IOrderInquiryListLineItem;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.bean.simple.IDataLineItemAuxPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxDiscountMarkupListPrice;
import com.selnolia.bean.simple.IDataProposalLineItemExtensionAuxMarkupListPrice;
import com.selnolia.bean.simple.ProposalLineItemExtensionAuxDiscountMarkupListPriceBean;
import com.selnolia.bean.simple.ProposalLineItemExtensionAuxMarkupListPriceBean;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// Presentation bean for an aux price line of a proposal.
public class ProposalLineItemAuxPricePresentationBean extends ProposalLineItemPresentationBean {
    private static final Logger log = LogManager.getLogger(ProposalLineItemAuxPricePresentationBean.class);

    protected boolean isAuxPriceLine = false;

    protected IDataLineItemAuxPrice auxListPrice;
    protected IDataProposalLineItemExtensionAuxMarkupListPrice auxMarkupPrice;
    protected IDataProposalLineItemExtensionAuxDiscountMarkupListPrice auxDiscountMarkupPrice;

    private static final BigDecimal ZERO = new BigDecimal(0);

    private static final String AUX_PREFIX = "Aux";

    /**
     * One empty Vector shared by every instance. Callers must not add to it, or the change shows
     * up on every aux price line.
     */
    private static final Vector MINOR_LINES = new Vector(0);

    public ProposalLineItemAuxPricePresentationBean(ProposalPresentationBean cartBean, IOrderInquiryListLineItem lineItem) {
        super(cartBean, lineItem);
    }


    /* 
     * Override the list price to get the value from the proposals
     * aux price to be displayed.
     */
    public java.math.BigDecimal getListPrice() {
        // Null when no aux list price has been set. getDisplayMarkup treats that as having no list
        // price and returns zero markup.
        if (auxListPrice != null) {
            return auxListPrice.getPrice();
        }
        else {
            return null;
        }
    }  // end getListPrice()
    

    /*
     * Returns the discount delta rounded to the list price precision.
     */
    public java.math.BigDecimal getDiscount() {
        // A missing delta counts as zero, so the result is never taken from a null delta.
        BigDecimal discount = getAuxDiscountMarkupPrice().getDelta();

        if (null == discount) {
            discount = new BigDecimal(0);
        }

        discount = CommerceUtils.roundDecimalToListPricePrecision(discount);

        return discount;
    }  // end getDiscount()


    /*
     * Formats the discount with the proposal resource bundle's discount message.
     */
    public String getFormattedDiscount() {
        BigDecimal discount = getDiscount();

        if (null == discount) {
            discount = new BigDecimal(0);
        }

        ResourceBundle bundle = SelnoliaI18N.getBundle("com.selnolia.reference.apps.proposal.ProposalResourceBundle");

        // The message gets the discount's plain string form as argument {0}, with no currency
        // formatting.
        MessageFormat form = new MessageFormat(bundle.getString("CMGT_PROPOSAL_FORMATTED_DISCOUNT_LINE_ITEM"));
        Object [] discountArgs = { discount.toString() };
        String discountString = form.format(discountArgs);

        return discountString;
    }  // end getFormattedDiscount( )


    /*
     * Method that retrieves the saved markup value and rounds
     * it to the list price precision.
     */
    public java.math.BigDecimal getMarkup() {
        BigDecimal markup = getAuxMarkupPrice().getDelta();

        if (null == markup) {
            markup = new BigDecimal(0);
        }

        markup = CommerceUtils.roundDecimalToListPricePrecision(markup);

        return markup;
    } // end getMarkup()


    /*
     * Returns the markup shown in the UI displays
     */
    public java.math.BigDecimal getDisplayMarkup() {
        // Get the saved markup value.
        BigDecimal markup = getAuxMarkupPrice().getDelta();

        if (null == markup) {
            markup = new BigDecimal(0);
        }

        // Get the list and markup prices.
        BigDecimal listPrice = getListPrice();
        BigDecimal markupPrice = getAuxMarkupPrice().getPrice();

        // Calculate the markup value.
        BigDecimal calcMarkup = null;

        // A missing or zero list price yields zero, which keeps the percentage branch from
        // dividing by zero.
        if ( ( null != listPrice ) && (0 != listPrice.compareTo(ZERO) )) {

            // The absolute/percentage choice is read from the markup price's flag. A null flag
            // means percentage.
            if (getDiscountAbsFlag( ) != null
                    && getDiscountAbsFlag().equals(Boolean.TRUE))
            {       
                // This is an absolute markup. Calculate the difference between
                // the markup and list prices.
                calcMarkup = markupPrice.subtract(listPrice);
            }
            else {
                // This is a percentage markup. Work out the percentage difference from
                // the list to the markup price.

                // Work out the ratio of the markup to list price.
                calcMarkup = markupPrice.subtract(listPrice);
                // The quotient is kept to four places so the percentage keeps two. For example,
                // list 100.00 and markup price 112.50 give 12.50 / 100.00 = 0.1250, then 12.50
                // after the point shift.
                calcMarkup = calcMarkup.divide(listPrice, 4, BigDecimal.ROUND_HALF_UP);

                // Move the ratio decimal point right 2 places to get the number as a percentage.
                calcMarkup = calcMarkup.movePointRight(2);
            } // End if statement.

        } else {
            // Unable to get a valid value for the list price.
            // Set the return value default value.
            calcMarkup = ZERO;
        }

        // Scale both of the markup values to two places before
        // comparing them.
        calcMarkup = calcMarkup.setScale(2, BigDecimal.ROUND_HALF_UP);
        // The saved value wins unless the two differ at two decimal places. A saved 12.499 against
        // a calculated 12.50 both become 12.50, so the saved value is kept and then rounded.
        BigDecimal testMarkup = markup.setScale(2, BigDecimal.ROUND_HALF_UP);

        // If the two values differ, the calculated markup value
        // replaces the saved one.
        if ( 0 != calcMarkup.compareTo(testMarkup)) {
            markup = calcMarkup;
        }

        // Finally, round the value to the list price precision.
        markup = CommerceUtils.roundDecimalToListPricePrecision(markup);

        return markup;
    } // end getDisplayMarkup( )


    /*
     * get formatted, which includes currency, markup price
     */
    public String getFormattedMarkupPrice() {
        String formattedPrice = null;

        // getAuxMarkupPrice usually builds a default rather than returning null. Its price stays
        // null when there is no aux list price, and then null is returned here.
        if ((null != getAuxMarkupPrice())
                && (null != getAuxMarkupPrice().getPrice())) {

            BigDecimal markupPrice = getAuxMarkupPrice().getPrice();

            if (null != markupPrice) {
                formattedPrice = getPriceWithCurrency(markupPrice);
            }
        }
        return formattedPrice;
    } // end getFormattedMarkupPrice( )


    /*
     * Gets formatted, which includes currency, discount markup price.
     */
    public String getFormattedDiscountMarkupPrice() {
        String formattedPrice = null;

        if ((null != getAuxDiscountMarkupPrice())
                && (null != getAuxDiscountMarkupPrice().getPrice())) {
            BigDecimal discountMarkupPrice = getAuxDiscountMarkupPrice().getPrice();

            if (null != discountMarkupPrice) {
                formattedPrice = getPriceWithCurrency(discountMarkupPrice);
            }
        }
        return formattedPrice;
    } // end getFormattedDiscountMarkupPrice( )


    /*
     * get formatted, which includes currency, discount markup computed price
     */
    public String getFormattedDiscountMarkupComputedPrice() {
        try {
            String formattedPrice = null;

            // Lines that are not a product, external product or coupon get an empty string. A
            // missing price or any exception gives null instead.
            if (!isProduct() && !isExternalProduct() && !isCoupon()) {
                return "";
            }
            else {
                BigDecimal discountMarkupComputedPrice = getAuxDiscountMarkupPrice().getPrice();

                if (null == discountMarkupComputedPrice) {
                    return null;
                } else {
                    formattedPrice = getPriceWithCurrency(discountMarkupComputedPrice);
                }

                return formattedPrice;
            }
        } catch (Exception e) {
            return null;
        }
    } // end getFormattedDiscountMarkupComputedPrice( )


    /*
     * return AuxMarkupPrice.discountAbsFlag
     */
    public boolean getIsAbsDiscount() {
        Boolean absDiscountFlag = getDiscountAbsFlag();

        // A null flag is reported as a percentage discount.
        if (absDiscountFlag != null) {
            return absDiscountFlag.booleanValue();
        } else {
            return false;
        }
    } // end getIsAbsDiscount( )


    // Methods to get and set the proposals aux list price.
    public void setAuxListPrice(IDataLineItemAuxPrice value) {
        auxListPrice = value;
    } // end setAuxListPrice()


    public IDataLineItemAuxPrice getAuxListPrice() {
        return  auxListPrice;
    } // end getAuxListPrice()


    /*
     * Methods to get and set the proposals aux markup price.
     */
    public IDataProposalLineItemExtensionAuxMarkupListPrice getAuxMarkupPrice() {
        if (auxMarkupPrice == null) {
            // The field is assigned before the setters run. If a later setter throws, for example
            // getPriceTypeCode with no aux list price, the partly filled default is kept and never
            // rebuilt. Default values: delta 0, flag FALSE, price equal to the list price.
            try {
                auxMarkupPrice = (IDataProposalLineItemExtensionAuxMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxMarkupListPriceBean.class);
                auxMarkupPrice.setDelta(new BigDecimal(0));
                auxMarkupPrice.setDiscountAbsFlag(Boolean.FALSE);
                auxMarkupPrice.setPrice(getListPrice());
                auxMarkupPrice.setPriceTypeCode(getPriceTypeCode()); // can cause null pointer
            } catch (Exception e) {}
            // Ignore, fall through.
        }

        return auxMarkupPrice;
    } // end getAuxMarkupPrice()


    public void setAuxMarkupPrice(IDataProposalLineItemExtensionAuxMarkupListPrice value) {
        auxMarkupPrice = value;
    } // end setAuxMarkupPrice()


    /*
     * Methods to get and set the proposals aux discount markup price.
     */
    public IDataProposalLineItemExtensionAuxDiscountMarkupListPrice getAuxDiscountMarkupPrice() {
        if (auxDiscountMarkupPrice == null) {
            // Build a default discount markup price from the list price.
            // getPriceTypeCode( ) may cause a null pointer when there is
            // no aux list price; the error is trapped in the catch( ) block.
            try {
                // Same lazy default as the markup price. It is assigned first and kept even if a
                // later setter fails.
                auxDiscountMarkupPrice = (IDataProposalLineItemExtensionAuxDiscountMarkupListPrice)OMWrapper.getObject(ProposalLineItemExtensionAuxDiscountMarkupListPriceBean.class);
                auxDiscountMarkupPrice.setDelta(new BigDecimal(0));
                auxDiscountMarkupPrice.setDiscountAbsFlag(Boolean.FALSE);
                auxDiscountMarkupPrice.setPrice(getListPrice());
                auxDiscountMarkupPrice.setPriceTypeCode(getPriceTypeCode());
            } catch (Exception e) {}
            // Ignore, fall through.
        }

        return auxDiscountMarkupPrice;
    } // end getAuxDiscountMarkupPrice( )


    public void setAuxDiscountMarkupPrice(IDataProposalLineItemExtensionAuxDiscountMarkupListPrice value) {
        auxDiscountMarkupPrice = value;
    } // end setAuxDiscountMarkupPrice()


    /*
     * Helper methods
     */
    public boolean getIsAuxPriceLine() {
        // Always true for this class.
        return true;
    } // end getIsAuxPriceLine()

    public Boolean getDiscountAbsFlag() {
        // Both getDisplayMarkup and getIsAbsDiscount take the absolute flag from the markup price,
        // not from the discount markup price.
        return getAuxMarkupPrice().getDiscountAbsFlag();
    } // end getDiscountAbsFlag( )


    public Long getPriceTypeCode() {
        // Throws NullPointerException when no aux list price is set. The lazy default builders
        // rely on catching this.
        return getAuxListPrice().getPriceTypeCode();
    } // end getPriceTypeCode( )


    /*
     * Methods to return the prefix and suffix of an aux price line in properties files.
     */
    public String getAuxPricePrefix() {
        return AUX_PREFIX;
    } // end getAuxPricePrefix( )


    public String getAuxPriceSuffix() {
        // A price type code of 3 gives "_3". A null code gives "_null".
        return "_" + getPriceTypeCode();
    } // end getAuxPriceSuffix( )


    /*
     * Returns an empty vector. Aux price lines have no minor line items.
     */
    public Vector getMinorLineItems() {
        return MINOR_LINES;
    } // end getMinorLineItems( )

    /*
     * Aux Price Lines are not configurable, return false.
     */
    public boolean isConfigurable() {
        return false;
    } // end isConfigurable( )

} // end class ProposalLineItemAuxPricePresentationBean
