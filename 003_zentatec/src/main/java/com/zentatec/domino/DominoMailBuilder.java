package com.zentatec.domino;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import lotus.domino.Document;
import lotus.domino.MIMEEntity;
import lotus.domino.MIMEHeader;
import lotus.domino.NotesException;
import lotus.domino.Session;
import lotus.domino.Stream;

/**
 * Facilitates creating Domino mail messages from various sources.
 */
public class DominoMailBuilder 
{
   private static Logger logger = Logger.getLogger("com.zentatec.domino.DominoMailBuilder");

   private Document doc;
   
   /**
    * Creates a DominoMailBuilder for the specified Domino {@link Document}.
    * The caller should invoke one of this object's buildFrom() methods to
    * initialize the content of the Document.
    * 
    * @param doc the Domino Document to build from.
    */
   public DominoMailBuilder(Document doc)
   {
      this.doc = doc;
   }
   
   
   /**
    * @return the builder's associated Domino Document object.
    */
   public Document getDocument()
   {
      return this.doc;
   }

   
   /**
    * Builds the document from the specified arguments.
    * 
    * @param from the from field.
    * @param sendTo the sendTo field.
    * @param copyTo the copyTo field. 
    * @param blindCopyTo the blindCopyTo field.
    * @param subject the subject text.
    * @param body the body text.
    * 
    * @throws NotesException on Domino API error.
    */
   public void buildFrom(String from, Vector sendTo, Vector copyTo, Vector blindCopyTo, String subject, String body)
   throws NotesException
   {
      // Form is always set to Memo. Every other item is written only when its argument is
      // non-null, so a null leaves any value already on the document as it was.
      this.doc.replaceItemValue("Form", "Memo");
      if( from != null )
         this.doc.replaceItemValue("From", from);
      
      if( sendTo != null )
         this.doc.replaceItemValue("SendTo", sendTo);

      if( copyTo != null ) 
         this.doc.replaceItemValue("CopyTo", copyTo);

      if( blindCopyTo != null )
         this.doc.replaceItemValue("BlindCopyTo", blindCopyTo);
      
      if( subject != null )
         this.doc.replaceItemValue("Subject", subject);
      if( body != null )
         this.doc.replaceItemValue("Body", body);
   }
   
   
   /**
    * Creates a Domino mail message corresponding to the specified JavaMail
    * {@link MimeMessage}.  The output can be saved to a NSF file and will
    * appear as a valid mail message to Domino clients (albeit in MIME format).
    * Not all JavaMail features are supported.
    * 
    * @param msg the source message.
    * @param session the Domino session.
    * 
    * @throws MessagingException on error.
    * @throws NotesException on Domino API error.
    * @throws IOException on I/O error.
    */
   public void buildFrom(MimeMessage msg, Session session)
   throws MessagingException, NotesException, IOException
   {
      // This check runs before the document is touched, so a rejected session leaves it unchanged.
      if( session.isConvertMIME() )
         throw new MessagingException("Cannot build message, session.isConvertMIME() = true (must be false)");
      
      this.doc.replaceItemValue("Form", "Memo");
      MIMEEntity body = this.doc.createMIMEEntity();
      copyAllHeaders(msg.getAllHeaders(), body);

      // Set From and Sender from the message's From addresses.
      String from = getAddressList(msg.getFrom());
      // These run after the copied headers. With no From addresses, both headers get the empty
      // string.
      putHeader("From", from, body); 
      putHeader("Sender", from, body);
      // The memo is sent to the message's To addresses.
      Vector sendTo = new Vector();
      Address[] to = msg.getRecipients(Message.RecipientType.TO);
      for( int i = 0; to != null && i < to.length; i++ )
         sendTo.add(to[i].toString());
      this.doc.replaceItemValue("SendTo", sendTo);
      
      Object content = msg.getContent();
      if( content instanceof String )
      {
         Stream stream = session.createStream();
         // The bytes come from the message's input stream, not from the String returned by
         // getContent(), which only selects this branch.
         stream.setContents(msg.getInputStream());
         body.setContentFromBytes(stream, msg.getContentType(), 1725);         
      }
      else if( content instanceof MimeMultipart )
      {
         putHeader("Content-Type", msg.getContentType(), body);
         MimeMultipart mmp = (MimeMultipart)content;
         for( int i = 0; i < mmp.getCount(); i++ )
         {
            BodyPart bp = mmp.getBodyPart(i);
            // Parts that are not MimeBodyParts are logged and dropped, so the entity can end up
            // with fewer children than the source has parts.
            if( !(bp instanceof MimeBodyPart) )
            {
               logger.warning("Unknown BodyPart class: " + bp.getClass() + " (ignoring)");
            }
            else
            {
               MimeBodyPart mbp = (MimeBodyPart)bp;
               MIMEEntity child = body.createChildEntity();
               copyAllHeaders(mbp.getAllHeaders(), child);
               Stream stream = session.createStream();
               stream.setContents(mbp.getInputStream());
               child.setContentFromBytes(stream, mbp.getContentType(), 1725);
            }
         }
      }
      else
      {
         // Any other content class is rejected here, after Form has been set and the MIME entity
         // created, so the document is left partly built.
         throw new MessagingException("Cannot build message, content class is: " + content.getClass());
      }
   }


   /**
    * Joins the non-null addresses with commas and no spaces, e.g. two addresses give "a@x,b@y". A
    * null array gives the empty string.
    */
   private String getAddressList(Address[] addrs)
   {
      StringBuilder sb = new StringBuilder();
      if( addrs != null )
      {
         for( int i = 0; i < addrs.length; i++ )   
         {
            if( addrs[i] != null )
            {
               if( sb.length() > 0 )
                  sb.append(',');
               sb.append(addrs[i].toString());
            }
         }
      }
            
      return sb.toString();
   }
   
   
   /**
    * Copies the headers in enumeration order and skips null elements.
    */
   private void copyAllHeaders(Enumeration en, MIMEEntity entity)
   throws NotesException
   {
      while( en.hasMoreElements() )
      {
         Header h = (Header)en.nextElement();
         if( h != null )
            putHeader(h.getName(), h.getValue(), entity);
      }
   }
   
   
   /**
    * When createHeader returns null, the value is dropped without error.
    */
   private void putHeader(String name, String value, MIMEEntity entity)
   throws NotesException
   {
      MIMEHeader header = entity.createHeader(name);
      if( header != null )        
         header.setHeaderVal(value);
   }
}
