package jxl.read.biff;

/**
 * Holder for a message text
 */
class BiffMessage {

  /**
   * The message
   */
  public String message;

  /**
   * Initializes this object with a message
   *
   * @param m the message
   */
  BiffMessage(String m) {
    message = m;
  }

}
