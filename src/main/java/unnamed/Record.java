package unnamed;

public final class Record {
    public int id = Integer.MIN_VALUE;
    public String name = null;
    private byte[] data = null;

    public Record(int id, String name, byte[] data) {
        this.id = id;
        this.name = name;
        this.data = data;
    }

    /**
     * Never returns null. Missing data yields a new empty array, so getLength is 0 after clear.
     */
    public final byte[] getData() {
        if (this.data == null) {
            return new byte[0];
        }
        return this.data;
    }

    public final int getLength() {
        return getData().length;
    }

    public final void clear() {
        this.name = null;
        this.data = null;
    }
}
