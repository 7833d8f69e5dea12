/*
 * Holds the from address, subject, HTML body and link list of one campaign in one locale, backed
 * by an XML file named after the campaign key inside a per-locale storage directory. The
 * constructor loads that file through read(), and save() writes the same element layout back.
 * getMessage() turns the body into a sendable message: it fills the recipient name, swaps each
 * @LINKn@ token for an anchor whose URL comes from CampaignAction, fills @UNSUBSCRIBE@ and adds a
 * tracking image. Outside test mode it first finds or creates one database row per non-blank link
 * to get the link keys. test() sends the test-mode message over SMTP.
 */
package com.selnolia.apps.mktMgr.campaigns.bizAPI;

import com.selnolia.api.apps.mktMgr.campaigns.CampaignException;
import com.selnolia.api.apps.mktMgr.campaigns.CampaignLink;
import com.selnolia.api.apps.mktMgr.campaigns.ICampaignContent;
import com.selnolia.api.dataservices.DataContext;
import com.selnolia.api.dataservices.DsQueryOperators;
import com.selnolia.api.dataservices.IDsQuery;
import com.selnolia.api.dataservices.QueryHelper;
import com.selnolia.api.email.SendSMTP;
import com.selnolia.api.exception.ICCException;
import com.selnolia.api.i18nbase.SelnoliaI18N;
import com.selnolia.api.objmgr.OMWrapper;
import com.selnolia.api.preferences.LegacyPreferences;
import com.selnolia.api.xml.SelnoliaParserException;
import com.selnolia.api.xml.DOMSerializer;
import com.selnolia.api.xml.XMLParser;
import com.selnolia.api.xml.XMLUtils;
import com.selnolia.bean.simple.CampaignLinkBean;
import com.selnolia.bean.simple.CampaignLinkListBean;
import com.selnolia.bean.simple.IAccCampaignRecipient;
import com.selnolia.bean.simple.IRdCampaign;
import com.selnolia.dcm.core.SelnoliaAppEnv;
import com.selnolia.reference.apps.mktMgr.campaigns.CampaignConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CampaignContent implements ICampaignContent {
  private static final Logger log = LogManager.getLogger(CampaignContent.class);

  /**
   * Fields are assigned before read() so the catch block can still use m_campaign. Any failure
   * while reading is swallowed here. Default content replaces it only when the campaign status is
   * DISABLED or ENABLED; for any other status the content fields stay null. The exception itself
   * is logged only when debug logging is on.
   */
  public CampaignContent(IRdCampaign campaign, Locale locale) {
    try {
      m_campaign = campaign;
      m_campaignKey = m_campaign.getCampaignKey();
      m_locale = locale;
      read();
    } catch (Exception e) {
      Long campaignStatus = m_campaign.getCampaignStatusCode();
      if (CampaignConstants.DISABLED.equals(campaignStatus) || CampaignConstants.ENABLED.equals(campaignStatus)) {
        log.info("Using default content");
        setDefaultContent();
      }
      if (log.isDebugEnabled()) {
        log.error(e, e);
      }
    }
  }

  @Override
  public String getFromAddress() {
    return m_fromAddress;
  }

  @Override
  public String getSubject() {
    return m_subject;
  }

  public String getBody() {
    return m_body;
  }

  public ArrayList getLinkList() {
    return m_links;
  }

  public Locale getLocale() {
    return m_locale;
  }

  public void setFromAddress(String from) {
    m_fromAddress = from;
  }

  public void setSubject(String subject) {
    m_subject = subject;
  }

  public void setBody(String body) {
    m_body = body;
  }

  public void setLinkList(ArrayList links) {
    m_links = links;
  }

  /**
   * Writes a CampaignContent root holding From, Subject and Body, in that order, to the file from
   * getContentFile(), replacing its contents. The body goes in a CDATA section so its HTML markup
   * is kept as text. A CampaignLinkList holding one CampaignLink (Name, URL) per non-null entry is
   * added only when the list is non-empty. IO, missing-file and parser failures are rethrown as
   * CampaignException.
   */
  public void save() throws CampaignException {
    try {
      String campaignContentFile = getContentFile();
      log.info("Writing content for " + m_campaignKey + " into " + campaignContentFile);
      FileOutputStream out = new FileOutputStream(campaignContentFile);
      try {

      XMLParser parser = new XMLParser();
      Document doc = parser.newDocument();

      Element parent = null;
      Element element = null;

      parent = doc.createElement("CampaignContent");
      doc.appendChild(parent);
      element = doc.createElement("From");
      element.appendChild(doc.createTextNode(m_fromAddress));
      parent.appendChild(element);
      element = doc.createElement("Subject");
      element.appendChild(doc.createTextNode(m_subject));
      parent.appendChild(element);
      element = doc.createElement("Body");
      element.appendChild(doc.createCDATASection(m_body));
      parent.appendChild(element);
      if (m_links != null && m_links.size() != 0) {
        element = doc.createElement("CampaignLinkList");
        // From here on parent points at the link list element, so each CampaignLink is nested
        // under it rather than under the root.
        parent = (Element) parent.appendChild(element);
        CampaignLink link = null;
        for (int i = 0; i < m_links.size(); i++) {
          link = (CampaignLink) m_links.get(i);
          if (link != null) {
            link.getName();
            link.getURL();
            Element linkParent = parent;
            element = doc.createElement("CampaignLink");
            linkParent = (Element) linkParent.appendChild(element);
            element = doc.createElement("Name");
            element.appendChild(doc.createTextNode(link.getName()));
            linkParent.appendChild(element);
            element = doc.createElement("URL");
            element.appendChild(doc.createTextNode(link.getURL()));
            linkParent.appendChild(element);
          }
        }
      }
      DOMSerializer.prettyPrint(doc, out);
      out.flush();
      } finally {
        out.close();
      }
      log.info("Completed writing");
    } catch (FileNotFoundException e) {
      log.info("Failed writing as file is not found");
      throw new CampaignException(e.getMessage(), e);
    } catch (IOException e) {
      log.info("Failed writing due to io error");
      throw new CampaignException(e.getMessage(), e);
    } catch (SelnoliaParserException e) {
      log.info("Failed writing due to parser error");
      throw new CampaignException(e.getMessage(), e);
    }
  }

  /**
   * Reads the layout that save() writes. Only element children of the root are used and unknown
   * names are ignored, so a missing element leaves its field unchanged. A CampaignLinkList
   * replaces m_links with a new list, and a CampaignLink lacking Name or URL still adds an entry,
   * with null for the missing part.
   */
  public void read() throws CampaignException {
    try {
      String campaignContentFile = getContentFile();
      log.info("Reading content for " + m_campaignKey + " from " + campaignContentFile);
      FileInputStream in = new FileInputStream(campaignContentFile);
      XMLParser parser = new XMLParser();
      Document doc;
      try {
        doc = parser.parse(in);
      } finally {
        try {
          in.close();
        } catch (IOException e) {
          log.info("Failed closing content file");
        }
      }
      Element root = doc.getDocumentElement();
      String name = "";
      for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
        name = child.getNodeName();
        if (name.equals("From") && (child instanceof Element)) {
          m_fromAddress = XMLUtils.getElementText(child);
        } else if (name.equals("Subject") && (child instanceof Element)) {
          m_subject = XMLUtils.getElementText(child);
        } else if (name.equals("Body") && (child instanceof Element)) {
          m_body = XMLUtils.getElementText(child);
        } else if (name.equals("CampaignLinkList") && (child instanceof Element)) {
          Node n = null;
          Node n1 = null;
          m_links = new ArrayList();
          NodeList nl = child.getChildNodes();
          for (int i = 0; i < nl.getLength(); i++) {
            n = nl.item(i);
            name = n.getNodeName();
            if (name.equals("CampaignLink")) {
              NodeList ncl = n.getChildNodes();
              String hypertext = null;
              String url = null;
              for (int j = 0; j < ncl.getLength(); j++) {
                n1 = ncl.item(j);
                name = n1.getNodeName();
                if (name.equals("Name") && (n1 instanceof Element)) {
                  hypertext = XMLUtils.getElementText(n1);
                } else if (name.equals("URL") && (n1 instanceof Element)) {
                  url = XMLUtils.getElementText(n1);
                }
              }
              // List order here is file order, and getMessage maps list index 0 to @LINK1@, index
              // 1 to @LINK2@ and so on.
              m_links.add(new CampaignLink(hypertext, url));
            }
          }
        }
      }
      log.info("Completed reading");
    } catch (FileNotFoundException e) {
      log.info("Failed reading as file is not found");
      throw new CampaignException(e.getMessage(), e);
    } catch (SelnoliaParserException e) {
      log.info("Failed reading due to parser exception");
      throw new CampaignException(e.getMessage(), e);
    }
  }

  /**
   * Each locale has its own directory, so one campaign keeps a separate file per locale. For
   * example, campaign key 42 gives the storage dir, a separator, then "42.xml".
   */
  protected String getContentFile() throws CampaignException {
    try {
      CampaignMgr campaignMgr = (CampaignMgr) OMWrapper.getObject(CampaignMgr.class);
      String path = campaignMgr.getContentStorageDir(m_locale);
      String contentFile = path + File.separator + m_campaignKey.toString() + ".xml";
      return contentFile;
    } catch (ICCException e) {
      throw new CampaignException(e.getMessage(), e);
    }
  }

  /**
   * Sends the output of getMessage(null) as text/html, with no cc, from this content's from
   * address and subject to the given address. The SMTP host comes from the
   * C3_Campaigns.CampaignSMTPServer preference.
   */
  public void test(String to) throws CampaignException {
    try {
      String smtpHost = LegacyPreferences.getProperty("C3_Campaigns.CampaignSMTPServer");
      String mimeType = "text/html";
      String from = m_fromAddress;
      String subject = m_subject;
      String cc = null;
      String message = getMessage(null);
      SendSMTP smtp = new SendSMTP(smtpHost);
      smtp.send(from, to, cc, subject, message, mimeType);
    } catch (ICCException e) {
      throw new CampaignException(e.getMessage(), e);
    }
  }

  public String replaceToken(String src, String token, String value) {
    if (src == null || token == null || value == null) {
      return src;
    }
    if (src.trim().length() == 0) {
      return src;
    }
    int loc = src.indexOf(token);
    if (loc == -1) {
      return src;
    }
    StringBuffer sb = new StringBuffer();
    int start = 0;
    while (loc != -1) {
      sb.append(src.substring(start, loc));
      sb.append(value);
      start = loc + token.length();
      // The empty-token check stops the loop; otherwise indexOf("", start) would keep matching at
      // the same position.
      loc = token.length() == 0 ? -1 : src.indexOf(token, start);
    }
    sb.append(src.substring(start));
    return sb.toString();
  }

  public void setDefaultContent() {
    ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");

    m_fromAddress = LegacyPreferences.getProperty("C3_Campaigns.CampaignsEmailSender");
    m_subject = m_campaign.getName();
    StringBuffer sb = new StringBuffer();
    sb.append("<html>\n");
    sb.append("<head>\n");
    sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
    sb.append("<title>" + m_subject + "</title>\n");
    sb.append("</head>\n");
    sb.append("<body>\n");
    sb.append("<table cellpadding=0 cellspacing=0 border=0 width=100%>\n");
    sb.append("<tr><td>" + m_subject + "</td></tr>\n");
    sb.append("<tr><td><br><br></td></tr>\n");

    String salutationPart1 = rb.getString("CAMPAIGN_DEFAULT_SALUTATION_PART1");
    sb.append("<tr><td>" + salutationPart1 + " @RECIPIENT_NAME@,</td></tr>\n");
    sb.append("<tr><td><br></td></tr>\n");

    String resourceString = rb.getString("CAMPAING_DEFAULT_BODY_LINE");
    String bodyLine = null;
    // The loop runs for i = 1 to 4. Each pass formats the bundle line with {0} set to i and {1}
    // set to a token, so i = 2 puts "@LINK2@" in the line.
    for (int i = 1; i < 5; i++) {
      Object[] args = new Object[2];
      args[0] = new Integer(i);
      args[1] = "@LINK" + i + "@";
      bodyLine = MessageFormat.format(resourceString, args);
      sb.append("<tr><td>" + bodyLine + "</td></tr>\n");
    }
    sb.append("<tr><td><br><br></td></tr>\n");
    String unsubscribePart1 = rb.getString("CAMPAIGN_DEFAULT_UNSUBSCRIBE_LINE_PART1");
    String unsubscribePart2 = rb.getString("CAMPAIGN_DEFAULT_UNSUBSCRIBE_LINE_PART2");
    sb.append("<tr><td>" + unsubscribePart1 + " <a href=\"@UNSUBSCRIBE@\">" + unsubscribePart2 + "</a></td></tr>\n");
    sb.append("</table>\n");
    sb.append("</body>\n");
    sb.append("</html>");
    m_body = sb.toString();
    m_links = new ArrayList();
    String hyperText = null;
    String URL = null;
    CampaignLink link = null;
    // Four links are added, in the same 1-to-4 order as the body tokens, so list index 0 fills
    // @LINK1@.
    for (int i = 1; i < 5; i++) {
      hyperText = rb.getString("CAMPAIGN_DEFAULT_LINK_TEXT" + i);
      URL = rb.getString("CAMPAIGN_DEFAULT_LINK_URL" + i);
      link = new CampaignLink(hyperText, URL);
      m_links.add(link);
    }
  }

  /**
   * A null recipient means test mode. Links then carry key -1 and no link rows are read or stored.
   * m_testMode is set here on every call and is true only for a null recipient.
   */
  @Override
  public String getMessage(IAccCampaignRecipient recipient) throws CampaignException {
    String url = null;
    String wrappedURL = null;
    String message = "";
    Long linkKey = null;

    Long recipientKey = new Long(-1);

    if (m_body != null) {
      message = new String(m_body);
    }

    // The default salutation from the bundle is used both for test mode and for a recipient with
    // no usable name.
    if (recipient == null) {
      m_testMode = true;
      ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
      String defaultValue = rb.getString("CAMPAIGN_DEFAULT_SALUTATION_PART2");
      message = replaceToken(message, "@RECIPIENT_NAME@", defaultValue);
    } else {
      m_testMode = false;
      recipientKey = recipient.getCampaignRecipientKey();
      String firstName = recipient.getFirstName();
      String lastName = recipient.getLastName();
      // The name is used when either part is non-blank. "Ann" with a null last name gives "Ann ";
      // a null first name with "Lee" gives "Lee"; both together give "Ann Lee".
      if ((firstName != null && firstName.trim().length() > 0) || (lastName != null && lastName.trim().length() > 0)) {
        String name = "";
        if (firstName != null) {
          name = firstName + " ";
        }
        if (lastName != null) {
          name = name + lastName;
        }
        message = replaceToken(message, "@RECIPIENT_NAME@", name);
      } else {
        ResourceBundle rb = SelnoliaI18N.getBundle("com.selnolia.reference.apps.mktMgr.campaigns.CampaignResourceBundle");
        String defaultValue = rb.getString("CAMPAIGN_DEFAULT_SALUTATION_PART2");
        message = replaceToken(message, "@RECIPIENT_NAME@", defaultValue);
      }
    }
    try {
      // Link keys are looked up once per instance and then cached. The stored row of each link is
      // reused, and rows are created only for links that have none.
      if (!m_testMode && m_linkKeys == null) {
        m_linkKeys = storeLinks();
      }

      int j = 0;
      CampaignLink link = null;
      String name = null;
      String URL = null;
      String anchorTag = null;
      String token = null;
      // Blank links are skipped without using a key. j counts only links with a non-blank name and
      // URL, which is the same set storeLinks adds keys for, in the same order, so the j-th key
      // belongs to this link. The token still follows the list index, so a blank entry at index 1
      // leaves @LINK2@ in the message.
      for (int i = 0; m_links != null && i < m_links.size(); i++) {
        link = (CampaignLink) m_links.get(i);
        if (link != null) {
          name = link.getName();
          URL = link.getURL();
        } else {
          continue;
        }
        if (name != null && name.trim().length() > 0 && URL != null && URL.trim().length() > 0) {
          if (!m_testMode) {
            linkKey = (Long) m_linkKeys.get(j++);
          } else {
            linkKey = new Long(-1);
          }
          wrappedURL = wrapLink(link.getURL(), linkKey, recipientKey, m_campaignKey);
          anchorTag = "<a href=\"" + wrappedURL + "\">" + name + "</a>";
          token = "@LINK" + (i + 1) + "@";
          message = replaceToken(message, token, anchorTag);
        }
      }

      // The unsubscribe URL is built for the recipient key, which stays -1 in test mode.
      CampaignAction action = (CampaignAction) OMWrapper.getObject(CampaignAction.class);
      action.initialize(m_campaignKey, recipientKey, 32546, null, null);
      URL = action.getURLForAction();
      message = replaceToken(message, "@UNSUBSCRIBE@", URL);
    } catch (ICCException e) {
      throw new CampaignException(e.getMessage(), e);
    }
    // Runs after all tokens are replaced, so the tracking image goes into the final HTML.
    message = addWebBugToMsg(message, recipientKey, m_campaignKey);
    return message;
  }

  /**
   * Returns null rather than an empty list when no rows match the campaign and locale.
   */
  protected ArrayList getStoredLinks() throws CampaignException {
    CampaignLinkListBean cLinkList = null;
    IDsQuery dsQuery = null;
    String localeName = null;
    DataContext context = null;
    ListIterator iter = null;
    CampaignLinkBean cBean = null;
    ArrayList linkKeys = null;
    try {
      cLinkList = (CampaignLinkListBean) OMWrapper.getObject(CampaignLinkListBean.class);
      // The locale name is language and country joined by an underscore, for example "en_US";
      // storeLinks builds it the same way.
      localeName = m_locale.getLanguage() + "_" + m_locale.getCountry();
      dsQuery = QueryHelper.newWhereClause("CampaignKey",
        DsQueryOperators.EQUALS_IGNORE_CASE, m_campaignKey);
      dsQuery = QueryHelper.addWhereClause(dsQuery, DsQueryOperators.AND,
        "LocaleName", DsQueryOperators.EQUALS, localeName);
      context = new DataContext();
      context.setMaxResults(-1);
      context.setNumPerPage(-1);
      cLinkList.restore(context, dsQuery);
      iter = cLinkList.getIterator();
      // The list is created only when the first row exists, which is why no matches give null.
      if (iter.hasNext()) {
        linkKeys = new ArrayList();
      }
      while (iter.hasNext()) {
        cBean = (CampaignLinkBean) iter.next();
        linkKeys.add(cBean.getCampaignLinkKey());
      }
    } catch (ICCException e) {
      throw new CampaignException(e.getMessage(), e);
    }
    return linkKeys;
  }

  /**
   * For each link with a non-blank name and URL, this looks up a row by campaign, URL, list
   * position and locale. When that restore throws, a new row is persisted. Keys are returned in
   * list order, or null when there are no links.
   */
  public ArrayList storeLinks() throws CampaignException {
    // LinkNumber stores the 0-based list index i, while the message token for the same link is
    // @LINK(i+1)@.
    CampaignLink link = null;
    CampaignLinkBean linkBean = null;
    IDsQuery query = null;
    String localeName = null;
    ArrayList linkKeys = null;
    // A fresh bean is fetched for every link, so a restore that succeeds here fills that bean with
    // the stored row and its key is used as is.
    boolean linkIsDuplicate = true;
    ArrayList queryElements = null;

    if (m_links != null && m_links.size() > 0) {
      linkKeys = new ArrayList();
      for (int i = 0; i < m_links.size(); i++) {
        try {
          linkBean = (CampaignLinkBean) OMWrapper.getObject(CampaignLinkBean.class);
          link = (CampaignLink) m_links.get(i);
        } catch (ICCException e) {
          throw new CampaignException(e.getMessage(), e);
        }
        if (link.getName() != null && link.getName().trim().length() > 0 && link.getURL() != null && link.getURL().trim().length() > 0) {
          linkIsDuplicate = true;
          // A failed restore means the link is not stored yet
          try {
            queryElements = new ArrayList();
            query = QueryHelper.newWhereClause("CampaignKey", DsQueryOperators.EQUALS, m_campaignKey);
            queryElements.add(query);
            query = QueryHelper.newWhereClause("Link", DsQueryOperators.EQUALS_IGNORE_CASE, link.getURL());
            queryElements.add(query);
            query = QueryHelper.newWhereClause("LinkNumber", DsQueryOperators.EQUALS, new Long(i));
            queryElements.add(query);
            localeName = m_locale.getLanguage() + "_" + m_locale.getCountry();
            query = QueryHelper.newWhereClause("LocaleName", DsQueryOperators.EQUALS, localeName);
            queryElements.add(query);
            query = QueryHelper.joinWhereClauses(DsQueryOperators.AND, queryElements);
            // All four clauses are joined with AND; the URL is compared ignoring case, so the same
            // address in a different letter case counts as already stored.
            linkBean.restore(null, query);
          } catch (ICCException e) {
            linkIsDuplicate = false;
          }
          if (!linkIsDuplicate) {
            try {
              localeName = m_locale.getLanguage() + "_" + m_locale.getCountry();
              linkBean.setCampaignKey(m_campaignKey);
              linkBean.setLocaleName(localeName);
              linkBean.setLinkNumber(new Long(i));
              linkBean.setLink(link.getURL());
              // The creator, updater and owner are all the user of the current session, so this
              // needs a session with a user.
              linkBean.setUpdatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
              linkBean.setCreatedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
              linkBean.setOwnedBy(SelnoliaAppEnv.getCurrentSession().getUser().getUserKey());
              linkBean.persist();
              // restore with no context and no query is called after persist, before the key is
              // read from the bean below.
              linkBean.restore(null, null);
            } catch (ICCException e) {
              throw new CampaignException(e.getMessage(), e);
            }
          }
          if (linkBean != null) {
            linkKeys.add(linkBean.getCampaignLinkKey());
          }
        }
      }
    }
    return linkKeys;
  }

  /**
   * Asks CampaignAction for a URL built from the campaign key, recipient key, original link URL,
   * link key and the fixed code 94583. In test mode both keys are -1.
   */
  protected String wrapLink(String linkURL, Long linkKey, Long recipientKey, Long campaignKey) throws CampaignException {
    String URL = null;
    try {
      CampaignAction action = (CampaignAction) OMWrapper.getObject(CampaignAction.class);
      action.initialize(campaignKey, recipientKey, 94583, linkURL, linkKey);
      URL = action.getURLForAction();
    } catch (ICCException e) {
      throw new CampaignException(e.getMessage(), e);
    }
    return URL;
  }

  // Inserts a 1x1 tracking image just before the closing body tag of HTML messages
  protected String addWebBugToMsg(String message, Long recipientKey, Long campaignKey) throws CampaignException {
    String encodedURL = null;
    String link = null;
    int bodyIndex = -1;

    // Only the exact markers "<html>" and "<HTML>" are checked, and the lowercase closing body tag
    // is tried first. Without a marker or a closing tag, bodyIndex stays -1 and the message comes
    // back unchanged.
    if (message != null && (message.indexOf("<html>") > -1 || message.indexOf("<HTML>") > -1)) {
      bodyIndex = message.indexOf("</body>");
      if (bodyIndex == -1) {
        bodyIndex = message.indexOf("</BODY>");
      }
    }

    if (bodyIndex > -1) {
      try {
        CampaignAction action = (CampaignAction) OMWrapper.getObject(CampaignAction.class);
        action.initialize(campaignKey, recipientKey, 77421, null, null);
        encodedURL = action.getURLForAction();
        link = "<img border=0 height=1 width=1 src=\"" + encodedURL + "\">";
      } catch (ICCException e) {
        throw new CampaignException(e.getMessage(), e);
      }
      // For "...<p>x</p></body></html>" the image lands right before "</body>", so it ends up
      // inside the body.
      message = message.substring(0, bodyIndex) +
        link +
        message.substring(bodyIndex);
    }
    return message;
  }

  protected String m_fromAddress = null;
  protected String m_subject = null;
  protected String m_body = null;
  protected ArrayList m_links = null;
  /**
   * Cache of link keys filled by the first non-test getMessage call; it is reused by later calls
   * on this instance.
   */
  protected ArrayList m_linkKeys = null;
  protected IRdCampaign m_campaign = null;
  protected Long m_campaignKey = null;
  /**
   * Set on every getMessage call; true means no recipient was given, so link keys are -1 and no
   * link rows are touched.
   */
  protected boolean m_testMode = false;
  protected Locale m_locale = null;
}
