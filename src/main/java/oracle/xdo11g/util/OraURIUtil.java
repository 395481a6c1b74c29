package oracle.xdo11g.util;

/**
 * Converts textual IPv4 and IPv6 addresses to byte arrays; every parser returns null rather than
 * throwing on malformed input.
 */
public class OraURIUtil
{
    private static final int IPV4LENGTH = 4;
    private static final int IPV6LENGTH = 16;
    private static final int IPV6V4LENGTH = 12;

    //input "127.0.0.1", return the byte of this ip.
    public static byte[] parseIPv4ToBytes(String ipv4addr){
        if (ipv4addr == null)
            return null;
        ipv4addr = ipv4addr.trim();
        if (ipv4addr.length() == 0)
            return null;
        byte[] retbyte = new byte[IPV4LENGTH];
        char[] addr = ipv4addr.toCharArray();
        int digitnum = 0;
        int segnum = 0;
        for (int i = 0; i < addr.length; i++) {
            //too many seperated ".".
            if (segnum == 4) return null;
            char chartmp = addr[i];
            if (chartmp != '.' && (chartmp > '9' || chartmp < '0')) {
                return null;
            }
            else {
                if (Character.isDigit(chartmp)) {
                    // The running segment value never exceeds 255 here, so the mask only keeps it
                    // in byte range before the next digit is added.
                    digitnum = digitnum & 0xff; //make it unsigned
                    digitnum = digitnum * 10;
                    digitnum = digitnum + (Character.digit(chartmp,10) & 0xff);//convert to unsigned
                    // A segment over 255 is rejected as soon as it appears; for example "256"
                    // fails on its third digit.
                    if (digitnum > 0xff)
                        return null;
                }
                else if (chartmp == '.') { //encount a comma.
                    // A fifth segment would index past the 4-byte array, which is why the loop
                    // returns null once segnum reaches 4.
                    retbyte[segnum++] = (byte)(digitnum & 0xff);
                    digitnum = 0;
                }
            }
            if (i == addr.length - 1){ //last position.record it.
                if (segnum == IPV4LENGTH)
                    return null;
                // The last segment has no trailing dot, so it is stored here; a trailing dot
                // stores 0 for an empty segment.
                retbyte[segnum] = (byte)(digitnum & 0xff);
            }
        }
        // segnum counts dots, so 3 means four segments were read.
        if (segnum == 3){ //normal return .
            return retbyte;
        }

        byte[] ret = new byte[IPV4LENGTH];
        //if it is 127 or 127.1, 127.1.2 format exception.
        int pos = IPV4LENGTH - 1;
        for (int i = segnum; i >= 0; i--){
            ret[pos--] = retbyte[i];
        }
        return ret;
    }

    /**
     * Returns 16 bytes for pure IPv6 text, or 12 bytes of IPv6 groups followed by 4 IPv4 bytes
     * when a dotted tail is present.
     */
    public static byte[] parseIPv6ToBytes(String ipv6addr){
        if (ipv6addr == null)
            return null;
        ipv6addr = ipv6addr.trim();
        if (ipv6addr.length() == 0)
            return null;
        byte[] retbyte = new byte[IPV6LENGTH];
        // Holds the eight 16-bit groups; each char is used only as an unsigned 16-bit value.
        char[] retchartmp = new char[8];

        int digitvalue = 0;
        int segcount = 0;

        char[] addr = ipv6addr.toCharArray();
        int addrlen = addr.length;

        if (addrlen == 2 && addr[0] == ':' && addr[1] == ':') //ipv6addr equals "::"
            return retbyte;

        //format error.
        if (addrlen >= 2 && addr[0] == ':' && addr[1] != ':')
            return null;

        //::1::1 format not matched.
        if (addrlen >= 3) {
            int first = ipv6addr.indexOf("::");
            int last = ipv6addr.lastIndexOf("::");
            // A second "::" would make the zero run ambiguous, so it is rejected.
            if (first != last)
                return null;
        }
        int dotdot_index = -1;
        int digitcount = 4;
        for (int i = 0; i < addrlen; i++) {
            char current = addr[i];
            //check the illegel character,such as 'h' 'i' are illegeal.
            if (current != '.' && (current > '9' || current < '0') &&
                (current > 'f' || current < 'a') && (current > 'F' ||
                                                     current < 'A') &&
                current != ':'){
                return null;

            }
            //if digitcount=4, digit value=f........
            //because we use the hex string forms.
            int tmp = Character.digit(current, 16);
            if (tmp != -1) { //encount a digital(has alread judged the sigital character.
                // Shifting by 4 appends one hex digit; for example "1f" builds 0x1 and then 0x1f.
                digitvalue = (digitvalue << digitcount) | tmp;
                // More than four hex digits overflow a 16-bit group and are rejected.
                if (digitvalue > 65535)
                    return null;
            }
            else if (current == ':') { //encount a colon:
                if (i == 0 || i == 1) {
                    // A leading "::" puts the zero run at group 0.
                    dotdot_index = 0;
                }
                else {
                    if (addr[i - 1] == ':') {//xx::xx format,and the dotdot_index=segcount.
                        // The zero run is inserted before the group count reached so far; for
                        // example "1:2::3" records index 2.
                        dotdot_index = segcount;
                    }
                    else {
                        if (segcount == retchartmp.length)
                            return null;
                        retchartmp[segcount++] = (char)(digitvalue & 0xffff);
                        digitvalue = 0;
                    }
                }
            }
            else if (current == '.'){//and the string contain ipv4.
                //lastindexof must be out of the position of this encount comma.
                // such as 1:2:1.2.3.4
                int tmp1 = ipv6addr.lastIndexOf(':');
                // Any colon after the first dot means the dotted part is not the final field.
                if (i < tmp1)
                    return null;

                //the part after the last colon is passed to parseIPv4ToBytes to get its byte value.
                String expectcomma = ipv6addr.substring(tmp1 + 1);

                //not 3 comma such as "1.1.1" "1.2.3.4.5". unrecogine.
                int comcount = OraURIUtil.countcharnum(expectcomma, '.');
                // The embedded IPv4 address must have exactly four parts, so the short forms
                // parseIPv4ToBytes accepts are refused here.
                if (comcount != 3)
                    return null;
                byte[] ipv4 = parseIPv4ToBytes(expectcomma);
                if (ipv4 == null)
                    return null;

                //just add all the part to meet the Ipv6 128 bit form.
                if (dotdot_index != -1)
                    retchartmp = replacedotdot(retchartmp, 6, dotdot_index, segcount);
                // Only 6 groups are kept, because the IPv4 bytes supply the last 32 bits.
                byte[] ipv6 = OraURIUtil.chars2bytes(retchartmp);
                return OraURIUtil.addIPv4ToIPv6(ipv6, IPV6V4LENGTH, ipv4);
            }

            //last character reached.
            if (i == addrlen - 1) {
                // Without "::" there must be seven colons, which means eight groups.
                if (dotdot_index == -1 && segcount != 7)
                //the segcount could not be smaller than 7(it has a colon each(7 sigment).
                    return null;
                //if it is the last position is the colon.
                if (current != ':') {
                    if (segcount == retchartmp.length)
                        return null;
                    // A trailing ':' only ends a "::", so no group is stored for it.
                    retchartmp[segcount] = (char)(digitvalue & 0xffff); //for xx in ipv6
                    segcount++;
                }

                //xx::xx xx::xx format.
                if (dotdot_index != -1) {
                    //retchartmp's length is 8, character number in segcount the filled characters in this bitfield. 
                    retchartmp = replacedotdot(retchartmp, 8, dotdot_index, segcount);
                }
            }
        }
        return chars2bytes(retchartmp);
    }

    //如果在::的位置, 要把0 填入到该位置.
    private static char[] replacedotdot(char[] input, int len, int dotdotindex, int segcount) {
        char[] ret = new char[len];
        int fillcount = len - segcount;
        for (int i = 0; i < dotdotindex; i++) {
            ret[i] = input[i];
        }

        for (int i = dotdotindex; i < dotdotindex + fillcount; i++) {
            ret[i] = 0;
        }

        for (int i = dotdotindex + fillcount; i < len; i++) {
            ret[i] = input[i - fillcount];
        }
        return ret;
    }

    //2 bytes each char.
    private static byte[] chars2bytes(char[] input) {
        int inputlen = input.length;
        byte[] ret = new byte[inputlen * 2];
        for (int i = 0; i < inputlen; i++) { //each two bytes
            ret[i * 2] = (byte)((input[i] >> 8) & 0xff);//high 8 bit
            ret[i * 2 + 1] = (byte)(input[i] & 0xff);//low 8 bit
        }
        return ret;
    }

    private static int countcharnum(String input, char countchar) {
        if (input == null || input.length() == 0)return 0;
        int comcount = 0;
        char[] comcharar = input.toCharArray();
        for (int i = 0; i < comcharar.length; i++){
            if (comcharar[i] == countchar) comcount++;
        }
        return comcount;
    }

    //copies the first start bytes of the ipv6 part and appends the ipv4 bytes to make the ipv6 128 bit length.
    private static byte[] addIPv4ToIPv6(byte[] inipv6, int start,
                                 byte[] ipv4) {
        int ipv4len = ipv4.length;
        byte[] ret = new byte[start + ipv4len];
        for (int i = 0; i < start; i++) {
            ret[i] = inipv6[i];
        }

        for (int i = start; i < start + ipv4len; i++) {
            ret[i] = ipv4[i - start];
        }
        return ret;
    }
}
