<HTML><HEAD><TITLE>test.jsp</TITLE></HEAD>
<BODY><H1>test.jsp</H1><P>redir sends every request here.</P></BODY></HTML>
