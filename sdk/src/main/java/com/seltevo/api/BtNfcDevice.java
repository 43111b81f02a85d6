/*
 * Drives an NFC reader over a Bluetooth port: each call sends one request packet built by
 * BtProtocol, then polls for replies with getOnePacket until the reply whose function code matches
 * the request arrives. open must run first, because it opens the shared port and sets isOpened,
 * which detect and exchangeData check; close sends its request and then closes the port. In every
 * polling loop, a zero return sleeps 100 ms and counts a retry, a negative return ends the wait,
 * and a positive return is dispatched on the little-endian function code. The result is the
 * reply's return value, or NFC_ERR_FAIL when no matching reply arrives; getStringNfcType turns a
 * detect result into a log label.
 */
package com.seltevo.api;

import android.util.Log;

import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtNfcApdu;

public class BtNfcDevice {

    /**
     * Log tag used by every method here.
     */
    private static final String TAG = "NfcDevice";

    // NFC device buffer maximum size.
    private static final int NFC_APDU_BUFFER_MAX_SIZE = 1024;

    // Function codes.
    private static final int FN_NFC_OPEN = 0X1F41;
    /**
     * Each request carries one of these codes, and only a reply echoing the same code ends that
     * request's wait.
     */
    private static final int FN_NFC_CLOSE = 0X1F42;
    private static final int FN_NFC_DETECT = 0X1F43;
    private static final int FN_NFC_EXCHANGE_DATA = 0X1F44;

    // Return values.
    public static final int NFC_SUCCESS = 0;
    public static final int NFC_ERR_SUCCESS = 0;
    public static final int NFC_ERR_SEND_RATS = -1;
    public static final int NFC_ERR_SET_PROTOCOL = -2;
    public static final int NFC_ERR_EXCHANGE = -3;
    public static final int NFC_ERR_DESELECT_PROTOCOL = -4;
    public static final int NFC_ERR_UID = -5;
    /**
     * Returned by detect and exchangeData without touching the port when isOpened is false.
     */
    public static final int NFC_ERR_NOT_OPENED = -63;
    /**
     * Default result of every request method when the wait ends without a matching reply, on a
     * read error, or on interruption.
     */
    public static final int NFC_ERR_FAIL = -64;

    // BT port.
    private BtPort mBtPort = new BtPort();

    /**
     * Set by open and cleared by close, so repeated open calls open the port only once.
     */
    private boolean isOpened = false;

    /**
     * Card-type values that detect can return; getStringNfcType has a case for every constant
     * listed here.
     */
    public static class NfcType {
        public static final int NFC_TYPE_NO_CARD = 0;
        public static final int NFC_TYPE_MIFARE_ULTRALIGHT = 1;
        public static final int NFC_TYPE_MIFARE_ULTRALIGHT_C = 2;
        public static final int NFC_TYPE_MIFARE_CLASSIC = 3;
        public static final int NFC_TYPE_MIFARE_CLASSIC_1K = 4;
        public static final int NFC_TYPE_MIFARE_CLASSIC_4K = 5;
        public static final int NFC_TYPE_MIFARE_PLUS = 6;
        public static final int NFC_TYPE_MIFARE_PLUS_2K_SL1 = 7;
        public static final int NFC_TYPE_MIFARE_PLUS_4K_SL1 = 8;
        public static final int NFC_TYPE_MIFARE_PLUS_2K_SL2 = 9;
        public static final int NFC_TYPE_MIFARE_PLUS_4K_SL2 = 10;
        public static final int NFC_TYPE_MIFARE_PLUS_2K_SL3 = 11;
        public static final int NFC_TYPE_MIFARE_PLUS_4K_SL3 = 12;
        public static final int NFC_TYPE_MIFARE_DESFIRE = 13;
        public static final int NFC_TYPE_JCOP = 15;
        public static final int NFC_TYPE_MIFARE_MINI = 16;
        public static final int NFC_TYPE_GERMAN_EID = 17;
        public static final int NFC_TYPE_MIFARE_UNKNOWN = 255;
        public static final int NFC_TYPE_ISO_TAG15693 = 4097;
        public static final int NFC_TYPE_FELICA_NFC_FOURM = 8193;
        public static final int NFC_TYPE_FELICA_JIS_X6319_4 = 8194;
        public static final int NFC_TYPE_A = 12289;
        public static final int NFC_TYPE_B = 16385;
        public static final int NFC_TYPE_UNKNOWN = 32768;
        public static final int NFC_TYPE_ERROR = 3840;
    }

    /**
     * Opens the port on first use, sends the open request with no arguments, and returns the
     * device's reply value.
     */
    public int open() {
        Log.i(TAG, "open");

        if (!isOpened) {
            mBtPort.open();
            isOpened = true;
        }

        // Send the open event.
        byte argCount = 0;
        // The request has no arguments and no payload, so cOut is sent empty and is later reused
        // as the reply buffer.
        int dataLen = 0;

        byte[] SendPacket = new byte[20];
        byte[] cOut = new byte[20];
        // makeInRequest fills SendPacket and returns how many of its bytes form the packet, which
        // is exactly what gets written.
        int iTxSize = BtProtocol.makeInRequest(FN_NFC_OPEN, argCount, dataLen, cOut, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        // Response of the open event.
        int retResponse, retValue = NFC_ERR_FAIL;
        // retValue stays NFC_ERR_FAIL unless the open reply itself is read.
        int retryCount = 0;
        byte[] packetLenArray = new byte[4];
        byte[] funcCodeArray = new byte[4];
        byte[] retValArray = new byte[4];
        do {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcCodeArray, retValArray, packetLenArray, cOut, true);
            if (retResponse == 0) {
                // Data not arrived
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return NFC_ERR_FAIL;
                }
                // Ten empty polls give about one second of sleeping; the count is not reset when a
                // key event arrives, so key events do not extend the wait.
                if (++retryCount == 10) {
                    break;
                }
            } else if (retResponse > 0) {
                int funcCode = BtUtils.byteArrayToIntLittleEndian(funcCodeArray);
                switch (funcCode) {
                    case FN_NFC_OPEN:
                        retValue = BtUtils.byteArrayToIntLittleEndian(retValArray);
                        break;
                    // A key-event packet carries the key code in the first payload byte; it is
                    // logged and the loop keeps waiting.
                    case BtConstants.FN_KEY_EVENT:
                        Log.i(TAG, "key = " + cOut[0]);
                        break;
                }

                // Only the open reply ends the loop, so any other packet is consumed and the next
                // one is read.
                if (funcCode == FN_NFC_OPEN) {
                    break;
                }
            } else {
                Log.e(TAG, "[ERR ] open() -> getOnePacket "
                        + "ret= " + retResponse);
                // A negative return from getOnePacket ends the wait at once, leaving retValue as
                // it was.
                break;
            }
        } while (true);

        Log.i(TAG, "open() = " + retValue);

        return retValue;
    }

    /**
     * Sends the close request, waits up to about one second for its reply, then closes the port
     * whatever the outcome.
     */
    public int close() {
        Log.i(TAG, "close");

        byte argCount = 0;
        int dataLen = 0;

        byte[] SendPacket = new byte[20];
        byte[] cOut = new byte[20];
        int iTxSize = BtProtocol.makeInRequest(FN_NFC_CLOSE, argCount, dataLen, cOut, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        // Response of the close event.
        int retResponse, retValue = NFC_ERR_FAIL;
        int retryCount = 0;
        byte[] packetLenArray = new byte[4];
        byte[] funcCodeArray = new byte[4];
        byte[] retValArray = new byte[4];
        do {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcCodeArray, retValArray, packetLenArray, cOut, true);
            if (retResponse == 0) {
                // Data not arrived
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return NFC_ERR_FAIL;
                }
                if (++retryCount == 10) {
                    break;
                }
            } else if (retResponse > 0) {
                int funcCode = BtUtils.byteArrayToIntLittleEndian(funcCodeArray);
                // The payload length is read here only for logging, since a close reply's payload
                // is not used.
                int packetLen = BtUtils.byteArrayToIntLittleEndian(packetLenArray);
                // Only the close reply sets retValue, so a timeout that follows a key event still
                // returns NFC_ERR_FAIL.
                retValue = funcCode == FN_NFC_CLOSE ? BtUtils.byteArrayToIntLittleEndian(retValArray) : NFC_ERR_FAIL;

                Log.i(TAG, "Function Code : " + funcCode);
                Log.i(TAG, "Packet Length : " + packetLen);
                Log.i(TAG, "Returned Value : " + retValue);

                switch (funcCode) {
                    case FN_NFC_CLOSE:
                        retValue = BtUtils.byteArrayToIntLittleEndian(retValArray);
                        break;
                    case BtConstants.FN_KEY_EVENT:
                        Log.i(TAG, "key = " + cOut[0]);
                        break;
                }

                // Key events and other codes are consumed and the wait continues until the close
                // reply, a read error, or ten empty polls.
                if (funcCode == FN_NFC_CLOSE) {
                    break;
                }
            } else {
                Log.e(TAG, "[ERR ] close() -> getOnePacket ret= " + retResponse);
                break;
            }
        } while (true);

        // The port is closed after the reply loop even on timeout or error, so a later open
        // reopens it.
        if (isOpened) {
            mBtPort.close();
            isOpened = false;
        }
        Log.i(TAG, "close() = " + retValue);

        return retValue;
    }

    /**
     * Asks the reader for a card and returns the card-type value from the reply, or a distinct
     * value when the cancel key is pressed while waiting.
     */
    public int detect() {
        Log.i(TAG, "detect");

        if (!this.isOpened) {
            return NFC_ERR_NOT_OPENED;
        }

        byte argCount = 0;
        int dataLen = 0;

        byte[] SendPacket = new byte[20];
        byte[] cOut = new byte[20];
        int iTxSize = BtProtocol.makeInRequest(FN_NFC_DETECT, argCount, dataLen, cOut, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        // Response of the detect event.
        int retResponse, retValue = NFC_ERR_FAIL;
        int retryCount = 0;
        byte[] packetLenArray = new byte[4];
        byte[] funcCodeArray = new byte[4];
        byte[] retValArray = new byte[4];
        do {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcCodeArray, retValArray, packetLenArray, cOut, true);
            if (retResponse == 0) {
                // Data not arrived
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return NFC_ERR_FAIL;
                }
                if (++retryCount == 10) {
                    break;
                }
            } else if (retResponse > 0) {
                int funcCode = BtUtils.byteArrayToIntLittleEndian(funcCodeArray);
                switch (funcCode) {
                    case FN_NFC_DETECT:
                        retValue = BtUtils.byteArrayToIntLittleEndian(retValArray);
                        // Logs the type as a label, e.g. 4097 is logged as "NFC_TYPE_ISO_TAG15693
                        // ( 4097 )".
                        Log.i(TAG, getStringNfcType(retValue));
                        break;
                    case BtConstants.FN_KEY_EVENT:
                        Log.i(TAG, "key = " + cOut[0]);
                        if (cOut[0] == BtConstants.BTKEY_CANCEL_CODE) {
                            // Key 0x12 pressed while waiting for a card.
                            retValue = 0x640012;
                        } else {
                            // Any other key is ignored; continue inside a do-while (true) goes
                            // straight back to reading the next packet.
                            continue;
                        }
                        break;
                    default:
                        // Packets with unrelated function codes are skipped in the same way
                        // without counting as retries.
                        continue;
                }

                // Reached only after the detect reply or the cancel key, both of which have set
                // retValue.
                break;
            } else {
                Log.e(TAG, "[ERR ] detect() -> getOnePacket "
                        + "ret= " + retResponse);
                break;
            }
        } while (true);

        return retValue;
    }

    /**
     * Sends a two-byte argument of type and app, waits for the exchange reply, and copies its
     * payload into apdu.response with its length in apdu.resLength.
     */
    public int exchangeData(int type, int app, BtNfcApdu apdu) {
        Log.i(TAG, "exchangeData");

        if (!this.isOpened) {
            return NFC_ERR_NOT_OPENED;
        }

        byte argCount = 1;
        int dataLen = 2;
        byte[] cIn = new byte[dataLen];
        // Only the low eight bits of each int are sent, e.g. type 300 goes out as 44.
        cIn[0] = (byte) type;
        cIn[1] = (byte) app;

        byte[] SendPacket = new byte[3000];
        byte[] RecvPacket = new byte[3000];
        int iTxSize = BtProtocol.makeInRequest(FN_NFC_EXCHANGE_DATA, argCount, dataLen, cIn, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        // Response of the exchange event.
        int retResponse, retValue = NFC_ERR_FAIL;
        int retryCount = 0;
        // 3000 empty polls at 100 ms each allow about 300 seconds of sleeping, which is far longer
        // than the other requests wait.
        final int MAX_TRY = 3000;
        byte[] packetLenArray = new byte[4];
        byte[] funcCodeArray = new byte[4];
        byte[] retValArray = new byte[4];
        do {
            // Unlike the other requests, the reply payload goes into the separate 3000-byte
            // RecvPacket rather than the request buffer.
            retResponse = BtProtocol.getOnePacket(mBtPort, funcCodeArray, retValArray, packetLenArray, RecvPacket, true);
            if (retResponse == 0) {
                // Data not arrived
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return NFC_ERR_FAIL;
                }
                if (++retryCount == MAX_TRY) {
                    Log.i(TAG, "retryCount == " + MAX_TRY + " break;");
                    break;
                }
            } else if (retResponse > 0) {
                Log.i(TAG, "(retResponse == " + retResponse + "), retryCount : " + retryCount);

                int funcCode = BtUtils.byteArrayToIntLittleEndian(funcCodeArray);
                int packetLen = BtUtils.byteArrayToIntLittleEndian(packetLenArray);
                // Only the exchange reply sets retValue; a key event leaves NFC_ERR_FAIL.
                retValue = funcCode == FN_NFC_EXCHANGE_DATA ? BtUtils.byteArrayToIntLittleEndian(retValArray) : NFC_ERR_FAIL;

                Log.i(TAG, "Function Code : " + funcCode);
                Log.i(TAG, "Packet Length : " + packetLen);
                Log.i(TAG, "Returned Value : " + retValue);

                switch (funcCode) {
                    case FN_NFC_EXCHANGE_DATA:
                        // The copy is bounded by both arrays, so an oversized length ends the wait
                        // with NFC_ERR_FAIL and leaves apdu untouched.
                        if (packetLen > RecvPacket.length || packetLen > apdu.response.length) {
                            Log.e(TAG, "[ERR ] exchangeData() -> packet length " + packetLen);
                            retValue = NFC_ERR_FAIL;
                            break;
                        }

                        // A zero-length reply leaves apdu.response and apdu.resLength as the
                        // caller set them.
                        if (packetLen > 0) {
                            System.arraycopy(RecvPacket, 0, apdu.response, 0, packetLen);
                            apdu.resLength = packetLen;
                        }

                        // A positive device value is reported as NFC_ERR_SUCCESS, zero is already
                        // success, and negative values pass through, e.g. 5 becomes 0 while -3
                        // stays -3.
                        if (retValue > 0) {
                            retValue = NFC_ERR_SUCCESS;
                        }
                        break;
                    case BtConstants.FN_KEY_EVENT:
                        Log.i(TAG,"key = " + RecvPacket[0]);
                        // A key event during an exchange is only logged; the wait for the exchange
                        // reply continues.
                        continue;
                    default:
                        continue;
                }

                // Reached only after the exchange reply, whether it was copied or rejected for its
                // length.
                break;
            } else {
                Log.e(TAG, "[ERR ] exchangeData() -> getOnePacket " + "ret= " + retResponse);
                break;
            }
        } while (true);

        return retValue;
    }

    /**
     * Maps a type value to its constant name plus the number in parentheses, e.g. 99 gives "Type
     * Error !!! ( 99 )" because it matches no case.
     */
    public String getStringNfcType(int type) {
        String retValue = "";
        switch (type) {
            case NfcType.NFC_TYPE_MIFARE_ULTRALIGHT:
                retValue = "NFC_TYPE_MIFARE_ULTRALIGHT";
                break;
            case NfcType.NFC_TYPE_MIFARE_CLASSIC:
                retValue = "NFC_TYPE_MIFARE_CLASSIC";
                break;
            case NfcType.NFC_TYPE_NO_CARD:
                retValue = "NFC_TYPE_NO_CARD";
                break;
            case NfcType.NFC_TYPE_A:
                retValue = "NFC_TYPE_A";
                break;
            case NfcType.NFC_TYPE_B:
                retValue = "NFC_TYPE_B";
                break;
            case NfcType.NFC_TYPE_ISO_TAG15693:
                retValue = "NFC_TYPE_ISO_TAG15693";
                break;
            case NfcType.NFC_TYPE_MIFARE_CLASSIC_1K:
                retValue = "NFC_TYPE_MIFARE_CLASSIC_1K";
                break;
            case NfcType.NFC_TYPE_MIFARE_CLASSIC_4K:
                retValue = "NFC_TYPE_MIFARE_CLASSIC_4K";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS:
                retValue = "NFC_TYPE_MIFARE_PLUS";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_2K_SL1:
                retValue = "NFC_TYPE_MIFARE_PLUS_2K_SL1";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_4K_SL1:
                retValue = "NFC_TYPE_MIFARE_PLUS_4K_SL1";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_2K_SL2:
                retValue = "NFC_TYPE_MIFARE_PLUS_2K_SL2";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_4K_SL2:
                retValue = "NFC_TYPE_MIFARE_PLUS_4K_SL2";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_2K_SL3:
                retValue = "NFC_TYPE_MIFARE_PLUS_2K_SL3";
                break;
            case NfcType.NFC_TYPE_MIFARE_PLUS_4K_SL3:
                retValue = "NFC_TYPE_MIFARE_PLUS_4K_SL3";
                break;
            case NfcType.NFC_TYPE_MIFARE_DESFIRE:
                retValue = "NFC_TYPE_MIFARE_DESFIRE";
                break;
            case NfcType.NFC_TYPE_JCOP:
                retValue = "NFC_TYPE_JCOP";
                break;
            case NfcType.NFC_TYPE_GERMAN_EID:
                retValue = "NFC_TYPE_GERMAN_EID";
                break;
            case NfcType.NFC_TYPE_MIFARE_MINI:
                retValue = "NFC_TYPE_MIFARE_MINI";
                break;
            case NfcType.NFC_TYPE_UNKNOWN:
                retValue = "NFC_TYPE_UNKNOWN";
                break;
            case NfcType.NFC_TYPE_MIFARE_UNKNOWN:
                retValue = "NFC_TYPE_MIFARE_UNKNOWN";
                break;
            case NfcType.NFC_TYPE_MIFARE_ULTRALIGHT_C:
                retValue = "NFC_TYPE_MIFARE_ULTRALIGHT_C";
                break;
            case NfcType.NFC_TYPE_FELICA_NFC_FOURM:
                retValue = "NFC_TYPE_FELICA_NFC_FOURM";
                break;
            case NfcType.NFC_TYPE_FELICA_JIS_X6319_4:
                retValue = "NFC_TYPE_FELICA_JIS_X6319_4";
                break;
            case NfcType.NFC_TYPE_ERROR:
                retValue = "NFC_TYPE_ERROR";
                break;
            default:
                retValue = "Type Error !!!";
                break;
        }
        retValue += " ( " + type + " )";
        return retValue;
    }
}
