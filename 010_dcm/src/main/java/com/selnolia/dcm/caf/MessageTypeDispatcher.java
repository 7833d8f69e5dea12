package com.selnolia.dcm.caf;

import com.selnolia.api.exception.SelnoliaRuntimeException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.messageType.MTPropertyType;
import com.selnolia.api.messageType.MessageType;
import com.selnolia.api.messageType.MessageTypeObjectFactory;
import com.selnolia.api.messageType.PathMapping;
import com.selnolia.dcm.core.SelnoliaSession;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;

/**
 * Dispatcher that renders a message type's JSP mapping. The path is resolved again on every
 * forward or include call.
 */
public class MessageTypeDispatcher implements RequestDispatcher {

    private static final Logger log =
            Logger.getLogger(MessageTypeDispatcher.class);

    private MessageType m_messageType;

    public MessageTypeDispatcher(String messageTypeName) {
        // A name the factory does not know fails construction here. Every instance therefore holds
        // a non-null message type.
        m_messageType = MessageTypeObjectFactory.getMessageTypeObjectFactory()
                .getMessageType(messageTypeName);
        if (m_messageType == null) {
            throw new SelnoliaRuntimeException("Illegal message type (null).");
        }
    }

    public MessageTypeDispatcher(MessageType messageType) {
        if (messageType != null) {
            m_messageType = messageType;
        } else {
            throw new SelnoliaRuntimeException("Illegal message type (null).");
        }
    }

    // Resolves the message type's JSP mapping, localized when a session exists.
    private RequestDispatcher getJSPDispatcher(ServletRequest servletRequest) {
        PathMapping pathMapping = (PathMapping) m_messageType
                .getProperty(MTPropertyType.JSP_MAPPING);
        String m_mapping = pathMapping.getRawMapping();

        String resource = m_mapping;
        SelnoliaSession session = SelnoliaSession.getCurrentSession();

        // The locale-based resource is used only when a current session exists. Otherwise the raw
        // mapping is dispatched unchanged.
        if (session != null) {
            resource = SelnoliaI18N.getLocaleBasedResource(m_mapping);
        }

        // The resolved path is stored on the request before dispatching, so the target resource
        // can read it under "core.jsp".
        servletRequest.setAttribute("core.jsp", resource);
        RequestDispatcher rd = servletRequest.getRequestDispatcher(resource);

        return rd;
    }

    /**
     * Forwards a request from a servlet to another resource (servlet, JSP file,
     * or HTML file) on the server.
     * 
     * @param servletRequest
     *            - javax.servlet.ServletRequest
     * @param servletResponse
     *            - javax.servlet.ServletResponse
     * 
     */
    public void forward(ServletRequest servletRequest,
            ServletResponse servletResponse) throws ServletException,
            IOException {
        // Resolving per call lets each request pick up its own session and locale.
        RequestDispatcher rd = getJSPDispatcher(servletRequest);

        rd.forward(servletRequest, servletResponse);

    } // forward()

    /**
     * Includes the content of a resource (servlet, JSP page, HTML file) in the
     * response. Refer to RequestDispatcher.
     * 
     * @param servletRequest
     *            - javax.servlet.ServletRequest
     * @param servletResponse
     *            - javax.servlet.ServletResponse
     * 
     */
    public void include(ServletRequest servletRequest,
            ServletResponse servletResponse) throws ServletException,
            IOException {
        RequestDispatcher rd = getJSPDispatcher(servletRequest);

        rd.include(servletRequest, servletResponse);

    } // include()

    /**
     * Returns a Java String describing the contents of MessageTypeDispatcher.
     * 
     * 
     * @return java.lang.String
     */
    public String toString() {
        return "MessageTypeDispatcher[m_messageType=" + m_messageType + "]";
    }

}
