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

    public final void log(String str) {
        if (this.messages.size() >= this.maxMessages) {
            this.messages.removeElementAt(0);
        }
        int i = this.messageCount + 1;
        this.messageCount = i;
        String entry = new StringBuffer().append(i).append(" ").append(str.length() > 50 ? str.substring(0, 50) : str).toString();
        this.messages.addElement(entry);
        if (this.messages.size() > this.minKeep && this.overflowCount + this.minKeep < this.maxMessages) {
            this.overflowCount++;
        }
        if (this.echoToConsole) {
            System.out.println(" Logger message -----------------------");
            System.out.println(entry);
        }
    }

    public static final MessageLog getInstance(TextRenderer textRenderer) {
        if (instance == null) {
            instance = new MessageLog(textRenderer);
        }
        return instance;
    }
}
