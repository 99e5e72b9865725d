package unnamed;

import java.util.Vector;

public final class MessageLog {
    private Vector messages = new Vector();
    private int maxMessages = 100;
    private int minKeep = 10;
    private int messageCount = 0;
    private int overflowCount = 0;
    private boolean echoToConsole = false;
    private static MessageLog instance;

    private MessageLog(TextRenderer textRenderer) {
    }

    /**
     * Keeps at most maxMessages entries and drops the oldest first. Entry numbers keep rising past
     * evictions, and text is cut to 50 chars. overflowCount stops at maxMessages - minKeep, which
     * is 90.
     */
    public final void log(String message) {
        if (this.messages.size() >= this.maxMessages) {
            this.messages.removeElementAt(0);
        }
        this.messageCount++;
        String entry = new StringBuffer().append(this.messageCount).append(" ").append(message.length() > 50 ? message.substring(0, 50) : message).toString();
        this.messages.addElement(entry);
        if (this.messages.size() > this.minKeep && this.overflowCount + this.minKeep < this.maxMessages) {
            this.overflowCount++;
        }
        if (this.echoToConsole) {
            System.out.println(" Logger message -----------------------");
            System.out.println(entry);
        }
    }

    /**
     * The argument only matters on the first call.
     */
    public static final MessageLog getInstance(TextRenderer textRenderer) {
        if (instance == null) {
            instance = new MessageLog(textRenderer);
        }
        return instance;
    }
}
