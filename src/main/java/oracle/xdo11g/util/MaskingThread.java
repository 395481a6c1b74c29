package oracle.xdo11g.util;

/**
 * Hides what is typed on the console while PasswordField reads a line: until stopMasking is
 * called, it keeps writing a backspace and the mask over the last echoed character.
 */
public class MaskingThread implements Runnable {

  /**
   * Volatile so that a stopMasking call from the reading thread is seen by this loop.
   */
  private volatile boolean masking = true;
  private final String mask;

  public MaskingThread(String mask) {
    this.mask = mask;
  }

  public void run() {
    while (masking) {
      System.out.print("\b" + mask);
      System.out.flush();
      try {
        Thread.sleep(1);
      } catch (InterruptedException e) {
        // An interrupt also ends masking.
        return;
      }
    }
  }

  public void stopMasking() {
    masking = false;
  }
}
