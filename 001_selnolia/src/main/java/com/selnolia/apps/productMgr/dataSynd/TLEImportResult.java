/*
 * Holds the outcome of importing one top-level element (entity ID, action code, status code and an
 * optional message) and renders it as an ImportResult XML fragment. The numeric constants are also
 * indexes into the two name arrays, so getActionName and getCodeName turn a code into its element
 * text. A code outside an array's range is written as its decimal number. The fields are plain and
 * mutable, and the class is Serializable.
 */
package com.selnolia.apps.productMgr.dataSynd;

import com.selnolia.api.xml.XMLUtils;

import java.io.Serializable;

/**
 * The outcome of importing one top-level element: the id of the entity, the action done
 * (0 inserted, 1 updated, 2 deleted, 3 nothing) and the code (0 success, 1 warning, 2 error).
 */
public class TLEImportResult implements Serializable
{
    public static final int ACTION_INSERT = 0;
    public static final int ACTION_UPDATE = 1;
    public static final int ACTION_DELETE = 2;
    public static final int ACTION_NONE = 3;

    public static final int CODE_SUCCESS = 0;
    public static final int CODE_WARNING = 1;
    public static final int CODE_ERROR = 2;

    /**
     * The order must match the ACTION_* values: index 0 is "Insert" because ACTION_INSERT is 0,
     * and so on. A new action needs both a constant and a name here.
     */
    private static final String[] ACTION_NAMES = { "Insert", "Update", "Delete", "None" };
    /**
     * Indexed by the CODE_* values in the same way as ACTION_NAMES.
     */
    private static final String[] CODE_NAMES = { "Success", "Warning", "Error" };

    private String mID;
    private int mAction;
    private int mErrorCode;
    private String mDescription;

    public TLEImportResult(String aID, int aAction, int aErrorCode, String aDescription)
    {
        mID = aID;
        mAction = aAction;
        mErrorCode = aErrorCode;
        mDescription = aDescription;
    }

    public String getID()
    {
        return mID;
    }

    public void setID(String aID)
    {
        mID = aID;
    }

    public int getAction()
    {
        return mAction;
    }

    public void setAction(int aAction)
    {
        mAction = aAction;
    }

    public int getErrorCode()
    {
        return mErrorCode;
    }

    public void setErrorCode(int aErrorCode)
    {
        mErrorCode = aErrorCode;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public void setDescription(String aDescription)
    {
        mDescription = aDescription;
    }

    public static String getActionName(int aAction)
    {
        // The bounds check keeps unknown codes from throwing. For example, action 1 gives "Update"
        // and action 7 gives "7".
        return (aAction >= 0 && aAction < ACTION_NAMES.length) ? ACTION_NAMES[aAction] : String.valueOf(aAction);
    }

    public static String getCodeName(int aCode)
    {
        return (aCode >= 0 && aCode < CODE_NAMES.length) ? CODE_NAMES[aCode] : String.valueOf(aCode);
    }

    /**
     * &lt;ImportResult&gt;&lt;ID&gt;P1&lt;/ID&gt;&lt;Action&gt;Insert&lt;/Action&gt;&lt;Status&gt;Success&lt;/Status&gt;
     * &lt;Description&gt;...&lt;/Description&gt;&lt;/ImportResult&gt; and a line end.
     */
    public String toXML()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<ImportResult>");
        // A null ID gives an empty ID element rather than the text "null". Escaping keeps
        // characters such as < or & from breaking the fragment.
        sb.append("<ID>").append(mID == null ? "" : XMLUtils.escapeXML(mID)).append("</ID>");
        sb.append("<Action>").append(getActionName(mAction)).append("</Action>");
        sb.append("<Status>").append(getCodeName(mErrorCode)).append("</Status>");
        // Description is left out entirely when it is null or empty, so readers of the XML must
        // treat it as optional.
        if (mDescription != null && mDescription.length() > 0) {
            sb.append("<Description>").append(XMLUtils.escapeXML(mDescription)).append("</Description>");
        }
        // Each result ends with a newline, so concatenated results give one line per element.
        sb.append("</ImportResult>\n");
        return sb.toString();
    }

    public String toString()
    {
        // Logging a result prints the same XML that goes into the report.
        return toXML();
    }
}
