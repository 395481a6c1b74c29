package oracle.xdo11g.jdwp;

/**
 * A field of a reference type as reported by the ReferenceType Fields
 * command: field ID, name, JNI signature and modifier bits.
 */
class Field
{
    int fieldID;
    String name;
    String signature;
    /**
     * Modifier bits are JVM access flags. For example, 0x0009 is public static.
     */
    int modBits;

    /**
     * Fields stay 0 or null until the setters fill them.
     */
    Field() {
    }

    Field(int fieldID, String name, String signature, int modBits) {
        this.fieldID = fieldID;
        this.name = name;
        this.signature = signature;
        this.modBits = modBits;
    }

    int getFieldID() {
        return fieldID;
    }

    void setFieldID(int fieldID) {
        this.fieldID = fieldID;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

    String getSignature() {
        return signature;
    }

    void setSignature(String signature) {
        this.signature = signature;
    }

    int getModBits() {
        return modBits;
    }

    void setModBits(int modBits) {
        this.modBits = modBits;
    }
}
