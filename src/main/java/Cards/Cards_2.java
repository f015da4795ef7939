/*
 * Entry point of the card service. main builds the program, registers ShutdownHook, and then
 * either shows the version and exits or calls watch. watch schedules CardsWatcher to poll for
 * request files, starts CardsSocketListener, and schedules ApPostAuthProcessor when post-auth is
 * configured. The constructor deletes the sys.pcc marker that ShutdownHook writes on exit, so a
 * marker from an earlier exit does not remain while the program runs. The public logger, exception
 * logger and config fields are read by other classes through the program reference, for example
 * SageResponse through program.config.
 */
package Cards;

import java.io.File;
import java.io.PrintStream;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Timer;

import javax.crypto.NoSuchPaddingException;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.swing.JOptionPane;

public class   Cards_2 {
    public CardsLogger logger;
    public CardsExceptionLogger exceptionLogger;
    public CardsConfiguration config;
    CardsSocketListener listener = null;
    /**
     * Replies stored per user by saveReply, with both keys and values as strings.
     */
    Hashtable replies = null;

    public Cards_2() throws NoSuchAlgorithmException, NoSuchPaddingException {
        logger = CardsLogger.getInstance(getVersion());
        exceptionLogger = CardsExceptionLogger.getInstance();
        config = new CardsConfiguration();
        replies = new Hashtable();
      try {
             File sysFile = new File(System.getProperty("user.dir") + "/" + "sys.pcc");
          if (sysFile.exists())
              sysFile.delete();
          
        } catch (Exception e){
          handleException(e);
        }
    }
 
     public boolean statusIsOk(){
        RequestProcessor processor = new RequestProcessor(this, "");
        return processor.isStatusOk();
    }
    
  public void saveReply(String user, String reply){
     replies.put(user, reply);
  }
 
     
   /**
    * Writes the reply as is with no line terminator, flushes, and closes the socket, so each
    * socket carries one reply.
    */
   public void sendReply( String reply,   Socket socket){
          try {
              PrintStream out = new PrintStream(socket.getOutputStream());
              out.print(reply);
              out.flush();
              socket.close();
       } 
        catch (Exception e){
           handleException(e);
        }

    }
    
    public void watch() {
        CardsWatcher watcher = new CardsWatcher();
        watcher.setProgram(this);
        Timer timer = new Timer();
        // Polling starts after 5 s and repeats every 1.5 s on the timer's single background
        // thread.
        timer.schedule(watcher, 5000l, 1500l);
        
            listener = new CardsSocketListener(this);
            listener.start();
            
         if (config.getPostAuth()){
            ApPostAuthProcessor postAuth = new ApPostAuthProcessor(this);
            // This shares the same timer: the first run is after 10 s, then every 30 minutes
            // (1,800,000 ms). A long run of either task delays the other, because a Timer runs its
            // tasks one at a time.
            timer.schedule(postAuth, 10000l, 1800000l);
         }
    }
    
    public void showVersion() {
        JOptionPane.showMessageDialog(null, "Version " + getVersion(), "Cards Info", JOptionPane.INFORMATION_MESSAGE);
        System.exit(0);
    }

    public String getVersion() {
        return "5.2";
    }

    /**
     * Unlike handleException, this writes to the log. The localized message comes first, followed
     * directly by one stack frame per line, and a null message is written as "null".
     */
    public void logException(Exception e ) {
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        String logText=e.getLocalizedMessage();
        
        for (int i = 0; i < len; i++){
            logText += traces[i] + "\n";
        }
	 logger.log(logText);
    }
   
    public void logException(String processName, String ticket, String amount, String exceptionMessage) {
	exceptionLogger.log(processName, ticket, amount, exceptionMessage);
    }

   
    public void handleException(Exception e){
        StackTraceElement[] traces = e.getStackTrace();
        int len = traces.length;
        String logText="";
        for (int i = 0; i < len; i++){
            logText += traces[i] + "\n";

        }

        logText += e.getMessage() + "\n";
        JOptionPane.showMessageDialog(null, logText, "Exception", JOptionPane.ERROR_MESSAGE);

    }

    public static void main(String[] args) throws NoSuchAlgorithmException, NoSuchPaddingException {
        Cards_2 cards = new Cards_2();
        ShutdownHook shutdownHook = new ShutdownHook();
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        // A first argument equal to "version", ignoring case, shows the version and exits. Any
        // other arguments lead to watch.
        if (args.length > 0){
            if (args[0].compareToIgnoreCase("version") == 0){
                cards.showVersion();
            }
            else {
                cards.watch();
            }
                
        }
        else {
            cards.watch();
        }
    }
    
      /**
       * Sends an HTML e-mail over SMTP with SSL and authentication, on port 465 unless it is
       * overridden. Session.getDefaultInstance returns the JVM-wide default session, so the
       * properties and authenticator of the first call stay in effect for later calls. A send
       * failure is rethrown as an unchecked RuntimeException.
       */
      public   static void sendssl(String to, String subject, String body) {
        Properties props = new Properties();
  
        // The system properties mail.smtp.host and mail.smtp.port, when set, name another server.
        String port = System.getProperty("mail.smtp.port", "465");
        props.put("mail.smtp.host", System.getProperty("mail.smtp.host", "secure.emailsrvr.com"));
        props.put("mail.smtp.socketFactory.port", port);
        props.put("mail.smtp.socketFactory.class",
                "javax.net.ssl.SSLSocketFactory");
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.port", port);
        // Get a Session object
        Session session = Session.getDefaultInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication("alerts@mailer.example", "YOUR_SMTP_PASSWORD");
                    }
                });
        
        try {
    // create a message
    Message msg = new MimeMessage(session);
    // set the from and to address
    msg.setFrom(new InternetAddress("alerts@mailer.example"));
    Address toAddress = new InternetAddress(to);
    msg.addRecipient(Message.RecipientType.TO, toAddress);
            msg.setSubject(subject);

            // The body is wrapped in HTML tags and sent as text/html.
            body="<HTML>" + body + "</HTML>";
           
            msg.setContent(body,"text/html");

            msg.setHeader("X-Mailer", "Microsoft Outlook");
            msg.setSentDate(new Date());

            // send the thing off
            msg.saveChanges();
            
            Transport.send(msg);

            System.out.println("Done");
        } catch (MessagingException e) {
            throw new RuntimeException(e);
        }
    }
   
    public static void sendHTMLEmail(String to, String subject, String body){
         sendssl(to, subject, body);
       
    }
    /**
     * Logs the notice when logging is on. It sends only when an address is configured that
     * contains '@' after its first character, and the subject is fixed.
     */
    public void emailNotice(String text){
           if (config.log == true)
            logger.log("emailling " + config.email + " " + text);
           if (config.email != null) {
                if ( config.email.indexOf('@') > 0)
                    sendssl(config.email, "Force Authorization Failed", text);
           }
    }
         
    
}
