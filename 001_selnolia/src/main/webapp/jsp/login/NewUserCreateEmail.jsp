<%@ page contentType="text/plain; charset=UTF-8" %><%--
  the mail to a new user whose password the system made (message type NewUserCreateEmail,
  preference com.selnolia.authentication.NewUserCreateEmailMsgType; rendered by OutOfBandMailHelper
  with the attributes UserName and Password).
--%>Welcome. Your user name is <%= request.getAttribute("UserName") %>, your password <%= request.getAttribute("Password") %>.
