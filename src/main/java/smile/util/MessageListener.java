package smile.util;

//-------------------------------------------------------------------------------------
/**
 * Event listener for request messages.
 */
public interface MessageListener
{
   /**
    * Indicates incoming request.
    *
    * @param message Incoming message
    * @return Status code for response
    */
   int processMessage(MimeMessage message);

   /**
    * Indicates incoming response.
    *
    * @param messageId Related request ID
    * @param code      Response status code
    * @return True if response is accepted
    */
   boolean processResponse(String messageId, int code);

   /**
    * Indicates time out.
    *
    * @param messageId Related request ID
    * @return Status result
    */
   boolean processTimeout(String messageId);
}
