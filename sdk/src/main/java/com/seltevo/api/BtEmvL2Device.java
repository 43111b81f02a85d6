/*
 * Drives an EMV level-2 card transaction on a reader connected through BtPort, using request and
 * reply packets tagged with the function numbers declared below. Each step method builds a request
 * with BtProtocol.makeInRequest, writes it to the port, and then polls BtProtocol.getOnePacket
 * until a reply with the same function number arrives. Key-event packets and replies for other
 * functions are skipped, and a run of empty polls ends the call with -1. All methods share mBtPort
 * and the isOpened flag. Only open, the getTotalAmount overloads and continuousProcess connect the
 * port, so one of them has to run before the single-step methods, and close disconnects it.
 * continuousProcess runs the whole transaction in one request and leaves its results in fields
 * that the getters read.
 */
package com.seltevo.api;

import android.app.Instrumentation;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.seltevo.api.common.BtConstants;

/**
 * The step methods block the calling thread while they poll with Thread.sleep, for up to about
 * thirty seconds in the interactive ones. Several also inject key events through Instrumentation.
 * Calls therefore belong on a worker thread, with UI prompts sent through the Handler passed in.
 */
public class BtEmvL2Device {

    /**
     * Log tag shared by every message below.
     */
    final static String TAG = "BtEmvL2Device";

    //======================================================================
    // EMV L2 function numbers
    //======================================================================
    public final static int FN_EMVL2_TOTAL_AMOUNT = 9001;
    /**
     * A request carries one of these numbers, and its reply is matched by comparing the reply's
     * function number with it. continuousProcess also treats the gaps between these values as
     * ranges, so renumbering a constant changes which replies end its loop.
     */
    public final static int FN_EMVL2_OPEN = 9002;
    public final static int FN_EMVL2_POWERUP = 9003;
    public final static int FN_EMVL2_SEL_APP_TRM_PARA = 9004;
    public final static int FN_EMVL2_BUILD_CANDIDATE_LIST = 9011;
    public final static int FN_EMVL2_MAKE_APP_LIST = 9012;
    public final static int FN_EMVL2_GET_PROCESS_OPTION = 9013;
    public final static int FN_EMVL2_READ_APP_DATA = 9014;
    public final static int FN_EMVL2_OFFLINE_DATA_AUTH = 9015;
    public final static int FN_EMVL2_PROCESS_RESTRICT = 9016;
    public final static int FN_EMVL2_CARDHOLDER_VERIFICATION = 9017;
    /**
     * The device sends this number unprompted during cardholder verification. The first data byte
     * is passed to passwordDialog as the retry count.
     */
    public final static int FN_EMVL2_PASSWORD_DISPLAY_REQ = 9018;
    /**
     * No method sends or matches this number directly; it serves only as a range bound in
     * continuousProcess.
     */
    public final static int FN_EMVL2_PASSWORD_INPUT_REQ = 9019;
    public final static int FN_EMVL2_TERM_RISK_MANAGE = 9025;
    public final static int FN_EMVL2_TERM_ACTION_ANALYSIS = 9026;
    public final static int FN_EMVL2_CARD_ACTION_ANALYSIS = 9027;
    public final static int FN_EMVL2_ONLINE_PROCESS = 9029;
    public final static int FN_EMVL2_COMPLETION = 9101;
    public final static int FN_EMVL2_SELECT_AID = 9901;
    /**
     * Replies with this number carry the card data that continuousProcess stores in cardNum.
     */
    public final static int FN_EMVL2_CONTINUOUS_PROCESS = 9200;
    public final static int FN_EMVL2_CLOSE = 9999;

    /**
     * The one port used by every method. It is opened lazily, guarded by isOpened, so a single
     * instance keeps one connection across calls.
     */
    BtPort mBtPort = new BtPort();

    /**
     * The constructor gives this 640 bytes; continuousProcess replaces it with the sorted list it
     * receives, or with an empty array when no list arrives.
     */
    private byte[] appList;
    /**
     * continuousProcess records the function number of every packet it reads, key events included.
     * After it returns, this holds the number of the packet that ended the run.
     */
    private int responseFn;
    /**
     * Prevents a second mBtPort.open. open, the getTotalAmount overloads and continuousProcess set
     * it; close clears it, and so does continuousProcess when it finishes with result 0.
     */
    private boolean isOpened = false;

    /**
     * Length-prefixed card data: byte 0 is the text length and the text starts at byte 1. It is
     * filled only by continuousProcess, because readAppData's parameter of the same name shadows
     * this field.
     */
    private byte[] cardNum;
    /**
     * Stays null until continuousProcess allocates one byte for it.
     */
    private byte[] gbRefundFlag;
    /**
     * The result value of the last completion packet seen by continuousProcess; it is reset to 0
     * at the start of each run.
     */
    private int gwResponseCode;

    /**
     * Returns the field itself, not a copy. After continuousProcess it holds whole 64-byte entries
     * in priority order.
     */
    public byte[] getAppList() {
        return appList;
    }

    public int getResponseFn() {
        return responseFn;
    }

    /**
     * Takes the length from byte 0 and clamps it to the buffer, so a negative length byte yields
     * an empty string. It then keeps the text before the last '='. Example: bytes
     * {5,'1','2','3','=','9'} give "123=9" and then "123". The text must contain '='; otherwise
     * lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    public String getCardNumber() {
        String cardNumber = new String(cardNum, 1, Math.max(0, Math.min(cardNum[0], cardNum.length - 1)));
        return cardNumber.substring(0, cardNumber.lastIndexOf("="));
    }

    /**
     * Before continuousProcess has run, the array is null and this throws NullPointerException.
     * After a run with no completion packet, it returns 0, the value of the freshly allocated
     * byte.
     */
    public byte getRefundFlag() {
        return gbRefundFlag[0];
    }

    /**
     * Stays 0 until a completion packet arrives in the current continuousProcess run.
     */
    public int getResponseCode() {
        return gwResponseCode;
    }

    /**
     * 64 * 10 reserves room for ten 64-byte application entries, and cardNum gets a 100-byte
     * buffer. Nothing touches the port here; the first opening call connects it.
     */
    public BtEmvL2Device() {
        appList = new byte[64 * 10];
        responseFn = 0;
        cardNum = new byte[100]; // card number buffer
    }

    /**
     * Connects the port if needed and sends an open request with no arguments. Returns the
     * device's result value, -1 after ten empty polls or on interruption, and 0, the initial
     * value, when getOnePacket reports an error.
     */
    public int open() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[20];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // 0.Connect the Device
        //==========================================================================
        if (isOpened == false) {
            // The port must be open before the first Write. Later calls skip this while isOpened
            // is still true.
            mBtPort.open();
            isOpened = true;
        }

        //==============================================================================
        // 1. Request EMV L2 open
        //==============================================================================
        byte argCount = 0;
        count = 0;

        // With argCount and count both 0 the request carries no payload; data is only passed as an
        // empty buffer. SendPacket has 20 bytes, enough for a request with no arguments.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_OPEN, argCount, count, data, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        // getOnePacket returns 0 when no packet is ready yet, a positive value when it filled
        // funcTbl, rValue, receivedBytes and data, and a negative value on error. Each case below
        // follows that split, and the same loop recurs in every step method.
        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
            if (retResponse == 0) {

                try {
                    // Ten waits of 100 ms allow roughly one second of silence before giving up. An
                    // interrupt during the wait ends the call with -1.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // Nothing resets retryCount when a packet arrives, so the limit counts every empty
                // poll of this call, not only consecutive ones.
                if (++retryCount == 10) return (-1);
                continue;

            }

            if (retResponse > 0) {
                int intFuncTbl = 0;

                // Function numbers arrive as four little-endian bytes. Example: {0x2A, 0x23, 0, 0}
                // decodes to 0x232A = 9002, which matches FN_EMVL2_OPEN.
                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl == FN_EMVL2_OPEN) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    // Keys pressed on the device while opening are logged and dropped, not
                    // forwarded to the UI.
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    // Replies for any other function number, for example a late reply to an
                    // earlier request, are discarded, and the loop keeps waiting.
                    continue;
                }

            } else {
                // A read error ends the loop with intRValue still 0, so the caller receives 0.
                Log.e(TAG, "[ERR ] open() -> setRealTimeClock() ret= " + retResponse);
                break;
            }

        }

        // The value is the rValue word of the matching reply, decoded little-endian.
        return intRValue;

    }

    /**
     * Sends a power-up request and copies the reply data into gsc_state, which must be a non-null
     * array. The copy is bounded both by the 100-byte receive buffer and by gsc_state's length.
     */
    public int powerUp(byte[] gsc_state) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // 1. Request power up
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_POWERUP, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            // The reply payload lands in the 100-byte data array, which is the largest amount that
            // can later reach gsc_state.
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // Ten empty polls of 100 ms each end the call with -1, and gsc_state is left
                // untouched.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_POWERUP) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                // On a read error the method returns 0 before the copy, so gsc_state keeps its
                // previous contents.
                Log.e(TAG, "[ERR ] powerUp() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        // This decodes the same rValue already decoded inside the loop, so the result does not
        // change.
        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        // Example: if the device reports 40 bytes and gsc_state holds 32, copyLength returns
        // min(40, 100, 32) = 32, and the last 8 reply bytes are dropped.
        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), data, gsc_state);
        System.arraycopy(data, 0, gsc_state, 0, intReceivedBytes);

        return intRValue;

    }

    /**
     * Requests the application and terminal parameter selection, then copies up to 500 reply bytes
     * into trmData. trmData's length caps the copy.
     */
    public int selectAppTrmParameter(byte[] trmData) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[500];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // 1. Request application / terminal parameter selection
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        // The request has no arguments; the 500-byte data buffer only receives the reply.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_SEL_APP_TRM_PARA, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // As in the other steps, about one second of empty polling returns -1 and leaves
                // trmData unchanged.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_SEL_APP_TRM_PARA) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] selectAppTrmParameter() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        // Example: the device reports 120 bytes and trmData has 64, so 64 bytes are copied. A
        // reported length above 500 is cut to the receive buffer's size.
        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), data, trmData);
        System.arraycopy(data, 0, trmData, 0, intReceivedBytes);

        return intRValue;

    }

    /**
     * Sends the candidate-list request and returns only the device's result value; any reply data
     * is read into the 50-byte buffer and ignored.
     */
    public int buildCandidateList() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request candidate list build
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_BUILD_CANDIDATE_LIST, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_BUILD_CANDIDATE_LIST) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                // A read error returns 0, the initial value.
                Log.e(TAG, "[ERR ] buildCandidateList() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * The parameter shadows the appList field, so the list is written into the caller's buffer and
     * getAppList is not updated. The return value is the number of whole 64-byte entries received,
     * or -1 when the device's result value is -1.
     */
    public int makeAppList(byte[] appList) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[400];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request make application list
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_MAKE_APP_LIST, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            // Up to 400 reply bytes are kept, which is room for six full entries.
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_MAKE_APP_LIST) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] makeAppList() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
        // The copy length is also the basis of the entry count, so a small caller buffer lowers
        // the count reported.
        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), data, appList);
        System.arraycopy(data, 0, appList, 0, intReceivedBytes);
        // Example: 200 bytes copied gives 200 / 64 = 3. Integer division ignores the trailing 8
        // bytes of a partial entry. Any result other than -1 is replaced by this count.
        if (intRValue != -1) {
            // each application entry is 64 bytes
            intRValue = intReceivedBytes / 64;
        }
        return intRValue;
    }

    /**
     * Sends aidNr as one 4-byte little-endian argument. If the first reply byte is ACK the method
     * returns the device's result value, otherwise -1.
     */
    public int selectApplication(int aidNr) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[400];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Send Application Number to select
        //==========================================================================
        iTxSize = 0;
        byte argCount = 1;
        count = 4;
        // data is replaced by the argument bytes, and getOnePacket later writes the reply into
        // this same array, so the check after the loop reads the first reply byte.
        data = BtUtils.intToByteArrayLittleEndian(aidNr);

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_SELECT_AID, argCount, count, data, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                // Unlike the other steps, rValue is not taken here, because the decision after the
                // loop depends on the reply data.
                if (intFuncTbl == FN_EMVL2_SELECT_AID) {
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                // A read error returns 0 without reaching the ACK check.
                Log.e(TAG, "[ERR ] selectApplication() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        // 0x06 (ACK) means the selection was accepted
        if (data[0] == BtConstants.ACK) {
            intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
        } else {
            intRValue = -1;
        }
        return intRValue;

    }

    /**
     * Requests the processing options and returns only the device's result value.
     */
    public int getProcessOption() {


        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request processing options
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_GET_PROCESS_OPTION, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;
            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_GET_PROCESS_OPTION) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] getProcessOption() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * Requests the application data and copies it into the caller's buffer, shadowing the cardNum
     * field. This step waits longer than most: 30 polls of 100 ms, about three seconds. The buffer
     * must be non-empty, because byte 0 is read as a length after the copy.
     */
    public int readAppData(byte[] cardNum) {

        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value

        int iTxSize;
        int intRValue = 0;
        //==========================================================================
        // Request application data
        //==========================================================================

        byte argCount = 0;
        count = 0;
        // No payload is sent, and the reply comes back into the 50-byte data buffer.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_READ_APP_DATA, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // The limit counts all empty polls of this call, since arriving key events do not
                // reset it.
                if (++retryCount == 30) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_READ_APP_DATA) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                // A read error returns 0 and leaves cardNum as it was.
                Log.e(TAG, "[ERR ] readAppData() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
        // At most 50 bytes can reach cardNum, the size of the receive buffer.
        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), data, cardNum);
        System.arraycopy(data, 0, cardNum, 0, intReceivedBytes);
        // Uses the same length-prefix clamp as getCardNumber. Example: byte 0 = 16 in a 100-byte
        // buffer builds the 16 characters after it. Only the length is logged, not the card
        // number.
        String cardNumber = new String(cardNum, 1, Math.max(0, Math.min(cardNum[0], cardNum.length - 1)));
        Log.i(TAG, "cardNumber length : " + cardNumber.length());

        return intRValue;

    }

    /**
     * Requests offline data authentication and returns the device's result value; reply data is
     * ignored.
     */
    public int offlineDataAuthentication() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request offline data authentication
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_OFFLINE_DATA_AUTH, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_OFFLINE_DATA_AUTH) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] offlineDataAuthentication() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * Requests the processing restriction checks and returns the device's result value; reply data
     * is ignored.
     */
    public int processRestrictions() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request processing restrictions
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_PROCESS_RESTRICT, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_PROCESS_RESTRICT) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] processRestrictions() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * Runs cardholder verification interactively. Password prompts from the device are forwarded
     * to handler as dialogs, and device key presses are injected as Android key events until the
     * verification reply arrives. The reply data is then copied into sTrmTVR, up to 50 bytes.
     */
    public int cardholderVerification(byte[] sTrmTVR, Handler handler) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;
        // Starts at 3, the value passwordDialog treats as the first prompt; the device's prompt
        // packet overwrites it.
        int retryPwdCount = 3;

        // Instrumentation is used only to inject key events, with sendKeyDownUpSync, into the
        // window that has focus.
        Instrumentation m_Instrumentation = new Instrumentation();
        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request cardholder verification
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_CARDHOLDER_VERIFICATION, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // 300 polls of 100 ms allow about thirty seconds of silence. The counter is reset
                // at each packet, so the limit applies to the gap between packets and gives the
                // cardholder time to type.
                if (++retryCount == 300) return (-1);
                continue;

            }
            if (retResponse > 0) {
                // Resetting here means any packet, including a key press, restarts the
                // thirty-second window.
                retryCount = 0;
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_CARDHOLDER_VERIFICATION) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == FN_EMVL2_PASSWORD_DISPLAY_REQ) {
                    // The first data byte is the retry count. A value of 3 shows the first prompt;
                    // any other value shows the retry message with that number.
                    retryPwdCount = data[0];
                    Log.i(TAG, "Display Password Dialog");
                    passwordDialog(handler, retryPwdCount);
                    continue;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    // key presses may be PIN digits, so the key value is not logged
                    Log.i(TAG, "key received");
                    // A device Enter key is turned into Cancel before injection. remapBtkey then
                    // maps the device code to the key code that is injected.
                    if (data[0] == BtConstants.BTKEY_ENTER_CODE)
                        data[0] = BtConstants.BTKEY_CANCEL_CODE;
                    m_Instrumentation.sendKeyDownUpSync(BtUtils.remapBtkey(data[0]));
                    continue;
                } else {
                    continue;
                }

            } else {
                // A read error returns 0 and leaves sTrmTVR untouched.
                Log.e(TAG, "[ERR ] cardholderVerification() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        // Example: the device reports 5 bytes and sTrmTVR has 5, so all 5 are copied; with a
        // 4-byte sTrmTVR, only the first 4 are.
        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), data, sTrmTVR);
        System.arraycopy(data, 0, sTrmTVR, 0, intReceivedBytes);

        return intRValue;

    }

    /**
     * Requests terminal risk management and returns the device's result value; reply data is
     * ignored.
     */
    public int termRiskManage() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request terminal risk management
        //==========================================================================
        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_TERM_RISK_MANAGE, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_TERM_RISK_MANAGE) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] termRiskManage() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * Requests terminal action analysis and returns the device's result value; reply data is
     * ignored.
     */
    public int termActionAnalysis() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request terminal action analysis
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_TERM_ACTION_ANALYSIS, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_TERM_ACTION_ANALYSIS) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] termActionAnalysis() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;
    }

    /**
     * Requests card action analysis and returns the device's result value; reply data is ignored.
     */
    public int cardActionAnalysis() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request card action analysis
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_CARD_ACTION_ANALYSIS, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_CARD_ACTION_ANALYSIS) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] cardActionAnalysis() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;

    }

    /**
     * Requests online processing and returns the device's result value; reply data is ignored.
     */
    public int onlineProcess() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request online processing
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_ONLINE_PROCESS, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // About one second of empty polling returns -1.
                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_ONLINE_PROCESS) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] onlineProcess() -> getOnePacket ret= " + retResponse);
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

        return intRValue;
    }

    /**
     * Sends the completion request, then stores the first reply byte in RefundFlag[0] and returns
     * the device's result value. RefundFlag needs at least one element.
     */
    public int completion(byte[] RefundFlag) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value


        //==========================================================================
        // Request completion
        //==========================================================================

        iTxSize = 0;
        byte argCount = 0;
        count = 0;
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_COMPLETION, argCount, count, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) return (-1);
                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                if (intFuncTbl == FN_EMVL2_COMPLETION) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] completion() -> getOnePacket ret= " + retResponse);
                // A read error returns 0 before RefundFlag is written.
                return intRValue;
            }
        }

        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
        // Only byte 0 is copied, whatever length the device reports.
        RefundFlag[0] = data[0];

        return intRValue;

    }

    /**
     * Collects an amount from the device keypad while a dialog is shown through handler. Each
     * accepted key is mirrored as an injected key event, and the digits are built up as ASCII in
     * totalAmount, up to 12 of them. The digits are then sent in a total-amount request, and the
     * device's result value is returned.
     */
    public int getTotalAmount(Handler handler) {
        int iTxSize = 0;
        boolean bAck = false;
        boolean bComplete = false;
        byte[] SendPacket = new byte[30];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        // totalAmount holds ASCII digits; 16 bytes leave room beyond the 12-digit cap.
        byte[] totalAmount = new byte[16];

        Instrumentation m_Instrumentation = new Instrumentation();
        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value
        //==========================================================================
        // 1. Show AmountDialog
        //==========================================================================
        amountDialog(handler);

        //==========================================================================
        // 2. Input Customer Written Amount
        //==========================================================================
        // Wait Time for User Touch
        //==========================================================================
        if (isOpened == false) {
            // The port is opened after the dialog request is posted, and before the first poll.
            mBtPort.open();
            isOpened = true;
        }

        // count is the number of digits entered so far and the next free index in totalAmount.
        count = 0;
        do {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue,
                    receivedBytes, data, true);

            if (retResponse == 0) {
                try {
                    // 3000 polls of 10 ms allow about thirty seconds with no packet. Each packet
                    // resets the counter further down.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }
                ++retryCount;
                if (retryCount == 3000) return (-1);
                continue;
            }

            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    // Enter and Cancel both end the input loop. Each injects its own key event
                    // first: 66 for Enter and 67 for Cancel.
                    if (data[0] == BtConstants.BTKEY_ENTER_CODE) {
                        m_Instrumentation.sendKeyDownUpSync(66); //Enter Key
                        bComplete = true;
                        bAck = true;
                    } else if (data[0] == BtConstants.BTKEY_CANCEL_CODE) {
                        m_Instrumentation.sendKeyDownUpSync(67); //Delete Key
                        bComplete = true;
                        bAck = false;
                    }

                    // Values 0 to 9 are single digits. 10 and 11 are the multi-zero keys handled
                    // below.
                    if (data[0] >= 0 && data[0] <= 9) {
                        // A non-zero totalAmount[0] means a first digit is already stored, so
                        // leading-zero handling no longer applies.
                        if (totalAmount[0] != 0) {
                            if (count < 12) {
                                // Adding 0x30 turns a digit value into its ASCII character;
                                // example: 7 becomes 0x37, '7'.
                                totalAmount[count++] = (byte) (data[0] + 0x30);
                                m_Instrumentation.sendKeyDownUpSync(BtUtils.remapBtkey(data[0]));
                            } else {//count > 11
                                // At 12 digits the key is refused with a beep, and nothing is
                                // stored or injected.
                                ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                                        ToneGenerator.MAX_VOLUME);
                                tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                            }
                        } else if (data[0] == 0) {//totalAmount[0] == zero, no leading zero allowed
                            // A 0 entered as the first digit is refused with a beep, so the amount
                            // cannot start with a single 0.
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                                    ToneGenerator.MAX_VOLUME);
                            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                        } else {
                            // The first accepted digit goes into index 0.
                            totalAmount[count++] = (byte) (data[0] + 0x30);
                            m_Instrumentation.sendKeyDownUpSync(BtUtils.remapBtkey(data[0]));
                        }
                    } else if (data[0] == 10) {
                        // "00" key
                        if (count <= 10) {
                            // Allowed only while count <= 10, so after the two appends count is at
                            // most 12. Example: count 10 becomes 12, while count 11 beeps.
                            totalAmount[count++] = 0x30;
                            totalAmount[count++] = 0x30;

                            // Key code 7 is injected once for each zero appended, keeping the
                            // on-screen field in step with totalAmount.
                            m_Instrumentation.sendKeyDownUpSync(7);
                            m_Instrumentation.sendKeyDownUpSync(7);
                        } else {//count > 10
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                                    ToneGenerator.MAX_VOLUME);
                            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                    } else if (data[0] == 11) {
                        // "000" key
                        if (count <= 9) {
                            // Allowed only while count <= 9, so the three appends keep count at
                            // most 12.
                            totalAmount[count++] = 0x30;
                            totalAmount[count++] = 0x30;
                            totalAmount[count++] = 0x30;

                            // One injected key per appended zero, as with the two-zero key.
                            m_Instrumentation.sendKeyDownUpSync(7);
                            m_Instrumentation.sendKeyDownUpSync(7);
                            m_Instrumentation.sendKeyDownUpSync(7);
                        } else {
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                                    ToneGenerator.MAX_VOLUME);
                            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                    } else if (data[0] == BtConstants.BTKEY_CLEAR_CODE) {
                        // The backspace is injected before the count check, so it is also sent
                        // when nothing is stored; in that case a beep follows.
                        m_Instrumentation.sendKeyDownUpSync(67);//Backspace Key
                        if (count > 0) {
                            // Zeroing the removed slot matters: once every digit is cleared,
                            // totalAmount[0] is 0 again and the leading-zero rule applies anew.
                            totalAmount[--count] = 0;
                        } else {//count == 0
                            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION,
                                    ToneGenerator.MAX_VOLUME);
                            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                    }
                }
                // Any packet, key or not, restarts the thirty-second window.
                retryCount = 0;
            } else {
                // A read error leaves the loop with the digits entered so far, and they are still
                // sent below.
                Log.e(TAG, "[ERR ] getTotalAmount() -> getOnePacket ret= " + retResponse);
                break;
            }
        } while (bComplete == false);


        iTxSize = 0;
        byte argCount = 1;
        // Sends count ASCII bytes as one argument, whichever key ended input. Example: keys 2, 5
        // and the two-zero key give "2500", so count is 4 and the bytes are 0x32 0x35 0x30 0x30.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_TOTAL_AMOUNT, argCount, count, totalAmount, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        // retryCount carries over from the input loop, where the last packet reset it to 0.
        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                // Ten empty polls of 100 ms return -1 after logging.
                if (++retryCount == 10) {
                    Log.e(TAG, "retryCount == 10. return -1;");
                    return (-1);
                }

                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl == FN_EMVL2_TOTAL_AMOUNT) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                // A read error breaks out, and intRValue is still 0.
                Log.e(TAG, "[ERR ] getTotalAmount() 55 -> getOnePacket ret= " + retResponse);
                break;
            }

        }

        Log.i(TAG, "intRValue = " + intRValue);

        return intRValue;
    }


    /**
     * Sends an amount given as a string of digits, with no dialog and no key handling. It opens
     * the port if needed and returns the device's result value, or -1 after about one second of
     * empty polling.
     */
    public int getTotalAmount(String amount) {
        int iTxSize = 0;
        Log.i(TAG, "getTotalAmount. Amount : " + amount);

        if (isOpened == false) {
            mBtPort.open();
            isOpened = true;
        }

        // getBytes uses the platform default charset. The characters are not checked to be digits.
        byte[] totalAmount = amount.getBytes();

        // convert ASCII digits to digit values
        for (int i = 0; i < totalAmount.length; i++) {
            // Subtracts 0x30 in place, so the device receives digit values, not the ASCII
            // characters the keypad overload sends. Example: "1250" becomes {1, 2, 5, 0}.
            totalAmount[i] -= 0x30;
            Log.i(TAG, "totalAmount[" + i + "] : " + totalAmount[i]);
        }

        byte argCount = 1;
        byte[] SendPacket = new byte[30];
        // The argument length is the string's byte length, so every character becomes one byte of
        // the request.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_TOTAL_AMOUNT, argCount, totalAmount.length, totalAmount, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        int retResponse = 0;
        int retryCount = 0;
        int intRValue = 0;
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value
        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] data = new byte[50];

        while (true) {

            // Replies go into a 50-byte buffer whose contents are not used after the loop.
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) {
                    Log.i(TAG, "retryCount == 10. return -1;");
                    return (-1);
                }

                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl == FN_EMVL2_TOTAL_AMOUNT) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key = " + data[0]);
                    continue;
                } else {
                    continue;
                }
            } else {
                // A read error returns 0, the initial value.
                Log.e(TAG, "[ERR ] getTotalAmount() -> getOnePacket ret= " + retResponse);
                break;
            }

        }
        Log.i(TAG, "intRValue = " + intRValue);

        return intRValue;

    }


    /**
     * Same request as the string overload, built from the decimal text of amount. Example: 990
     * gives "990" and then {9, 9, 0}.
     */
    public int getTotalAmount(long amount) {
        int iTxSize = 0;
        Log.i(TAG, "getTotalAmount. Amount : " + amount);

        if (isOpened == false) {
            mBtPort.open();
            isOpened = true;
        }

        String strAmount = Long.toString(amount);
        // Long.toString gives the plain decimal form with no separators, so each byte is one
        // digit.
        byte[] totalAmount = strAmount.getBytes();

        // convert ASCII digits to digit values
        for (int i = 0; i < totalAmount.length; i++) {
            totalAmount[i] -= 0x30;
            Log.i(TAG, "totalAmount[" + i + "] : " + totalAmount[i]);
        }

        byte argCount = 1;
        byte[] SendPacket = new byte[30];
        // The length equals the number of decimal digits produced above.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_TOTAL_AMOUNT, argCount, totalAmount.length, totalAmount, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        int retResponse = 0;
        int retryCount = 0;
        int intRValue = 0;
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value
        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] data = new byte[50];

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10) {
                    Log.i(TAG, "retryCount == 10. return -1;");
                    return (-1);
                }

                continue;

            }
            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl == FN_EMVL2_TOTAL_AMOUNT) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key = " + data[0]);
                    continue;
                } else {
                    continue;
                }
            } else {
                // A read error returns 0, the initial value.
                Log.e(TAG, "[ERR ] getTotalAmount() -> getOnePacket ret= " + retResponse);
                break;
            }

        }
        Log.i(TAG, "intRValue = " + intRValue);

        return intRValue;

    }


    /**
     * Sends the close request, waits for its reply, and then disconnects the port if it is open.
     * Returns true only when the close reply's first byte is ACK.
     */
    public boolean close() {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[50];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value

        //==============================================================================
        // 1. Request EMV L2 close
        //==============================================================================
        iTxSize = 0;
        byte argCount = 0;
        count = 0;

        // No payload is sent.
        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_CLOSE, argCount, count, data, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

            if (retResponse == 0) {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Interruption breaks out instead of returning, so the port is still
                    // disconnected below.
                    break;
                }

                // After about one second of empty polling the loop ends, and the method reports
                // false unless an ACK arrived.
                if (++retryCount == 10) break;
                continue;

            }

            if (retResponse > 0) {
                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                // Only the close reply ends the loop normally. Key events and other replies are
                // skipped, as in the step methods.
                if (intFuncTbl == FN_EMVL2_CLOSE) {
                    // 0x06 = ACK, 0x15 = NAK
                    if (data[0] == BtConstants.ACK)
                        bAck = true;
                    else if (data[0] == BtConstants.NAK)
                        bAck = false;

                    break;
                } else if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                    Log.i(TAG, "key=" + data[0]);
                    continue;
                } else {
                    continue;
                }

            } else {
                Log.e(TAG, "[ERR ] close() -> getOnePacket ret= " + retResponse);
                break;
            }
        }

        // Every exit from the loop reaches this point, so the port is closed whether or not the
        // device answered.
        if (isOpened == true) {
            mBtPort.close();
            isOpened = false;
        }

        return bAck;

    }

    // Limits a length reported by the device to what both buffers can hold.
    private static int copyLength(int reported, byte[] src, byte[] dst) {
        // Clamps the device's length to both arrays and to at least 0. Example: reported 300, a
        // 50-byte source and a 100-byte target give 50; a negative report gives 0.
        return Math.max(0, Math.min(reported, Math.min(src.length, dst.length)));
    }

    // Reorders 64-byte application entries by the priority stored at offset 62 of each entry.
    private byte[] appListSort(byte[] appList) {
        // Any bytes past the last whole entry stay zero in the result.
        byte[] rearrangeList = new byte[appList.length];
        // Integer division ignores a trailing partial entry; example: 200 bytes hold 3 entries.
        int entries = appList.length / 64;

        for (int i = 0; i < entries; ++i) {
            // Byte 62 is read as a 1-based position. Example: three entries with bytes 2, 1 and 3
            // come out in the order entry 1, entry 0, entry 2. A value outside 1 to entries,
            // including a negative byte, keeps the entry in its own slot.
            int position = appList[62 + i * 64] - 1;
            if (position < 0 || position >= entries) {
                position = i;
            }
            // Two entries with the same position write to the same slot, the later one wins, and
            // the slot left unclaimed stays zero-filled.
            System.arraycopy(appList, i * 64, rearrangeList, position * 64, 64);
        }

        return rearrangeList;
    }

    /**
     * Runs the EMV L2 steps on the device in one request and handles the
     * intermediate packets (application list, password prompt, keys, completion).
     */
    public int continuousProcess(int aidNr, Handler pw_handler) {

        int iTxSize = 0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        // 640 bytes hold ten 64-byte application entries, and no reply payload can exceed this
        // buffer.
        byte[] receivedData = new byte[64 * 10];
        int count = 0;
        int retResponse = 0;
        int intRValue = 0;
        int retryCount = 0;
        // Starts at 3, the value passwordDialog treats as the first prompt, until a prompt packet
        // supplies the count.
        int retryPwdCount = 3;

        Instrumentation m_Instrumentation = new Instrumentation();
        byte[] receivedBytes = new byte[4];    // returned real data length
        byte[] funcTbl = new byte[4];            // returned function number.
        byte[] rValue = new byte[4];            // returned result value

        // Resetting these means the getters describe only this run. getRefundFlag returns 0 and
        // getAppList is empty until the matching packets arrive.
        appList = new byte[0];
        responseFn = 0;
        gbRefundFlag = new byte[1];
        gwResponseCode = 0;

        if (isOpened == false) {
            // The port may still be open from an earlier run that ended with an application list,
            // since the close at the end happens only on result 0.
            mBtPort.open();
            isOpened = true;
        }

        //==========================================================================
        // Send Application Number to select
        //==========================================================================
        iTxSize = 0;
        byte argCount = 1;
        count = 4;
        // aidNr becomes the single 4-byte little-endian argument of the combined request.
        byte[] data = BtUtils.intToByteArrayLittleEndian(aidNr);

        iTxSize = BtProtocol.makeInRequest(FN_EMVL2_CONTINUOUS_PROCESS, argCount, count, data, SendPacket);
        mBtPort.Write(SendPacket, 0, iTxSize);

        receiveLoop:
        while (true) {

            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, receivedData, true);

            if (retResponse == 0) {

                try {
                    // With a zero-length sleep the loop polls almost continuously, so how long
                    // 10,000,000 empty polls last depends on how long each empty getOnePacket call
                    // takes. The counter is never reset.
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return (-1);
                }

                if (++retryCount == 10000000) return (-1);
                continue;

            }

            if (retResponse > 0) {

                int intFuncTbl = 0;

                intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);

                // Set before the switch, so key-event and completion packets also overwrite it.
                responseFn = intFuncTbl;
                Log.e(TAG, "intFuncTbl=" + fn_msg(intFuncTbl));

                switch (intFuncTbl) {
                    case FN_EMVL2_CONTINUOUS_PROCESS:

                        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                        // The reply payload is stored as card data, capped at 100 bytes, and
                        // getCardNumber later reads it as length-prefixed text.
                        int intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), receivedData, cardNum);

                        System.arraycopy(receivedData, 0, cardNum, 0, intReceivedBytes); // store card number

                        // The device's result value is replaced by 0, which also makes the port
                        // close below.
                        intRValue = 0;
                        break receiveLoop;
                    case FN_EMVL2_MAKE_APP_LIST:
                        intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);

                        // Clamped to the 640-byte receive buffer, and to at least 0.
                        intReceivedBytes = Math.max(0, Math.min(BtUtils.byteArrayToIntLittleEndian(receivedBytes), receivedData.length));

                        this.appList = new byte[intReceivedBytes];

                        byte[] appList_temp = new byte[intReceivedBytes];

                        System.arraycopy(receivedData, 0, appList_temp, 0, intReceivedBytes);

                        // The field receives the sorted copy; appList_temp itself is discarded.
                        this.appList = appListSort(appList_temp);

                        // Example: 192 bytes received give 3. That count is returned and the port
                        // stays open for the next call. A result of -1 is returned unchanged.
                        if (intRValue != -1) { //positive reply
                            Log.e(TAG, "FN_EMVL2_MAKE_APP_LIST request");
                            // each application entry is 64 bytes
                            intRValue = intReceivedBytes / 64;
                        }
                        break receiveLoop;

                    case FN_EMVL2_COMPLETION:
                        // A completion packet does not end the run. It records the response code
                        // and refund flag, and the loop goes on waiting for the final card-data
                        // reply.
                        gwResponseCode = BtUtils.byteArrayToIntLittleEndian(rValue);

                        intReceivedBytes = copyLength(BtUtils.byteArrayToIntLittleEndian(receivedBytes), receivedData, gbRefundFlag);

                        // Only the first reply byte fits the one-byte gbRefundFlag.
                        System.arraycopy(receivedData, 0, gbRefundFlag, 0, intReceivedBytes);
                        break;

                    case FN_EMVL2_PASSWORD_DISPLAY_REQ:
                        Log.i(TAG, "Display Password Dialog");
                        // The dialog is shown only when getOnePacket returned exactly 1. Otherwise
                        // the packet is logged and the loop continues.
                        if (retResponse == 1) {
                            retryPwdCount = receivedData[0];
                            passwordDialog(pw_handler, retryPwdCount);
                        }
                        break;
                    case BtConstants.FN_KEY_EVENT:
                        // key presses may be PIN digits, so the key value is not logged
                        Log.i(TAG, "key received");
                        // As in cardholderVerification, Enter from the device is injected as
                        // Cancel, and every other key passes through remapBtkey.
                        if (receivedData[0] == BtConstants.BTKEY_ENTER_CODE) { //Enter key
                            receivedData[0] = BtConstants.BTKEY_CANCEL_CODE;
                        }
                        m_Instrumentation.sendKeyDownUpSync(BtUtils.remapBtkey(receivedData[0]));
                        break;
                    default:
                        break;
                }

                // These ranges end the run with the device's result value for any function number
                // strictly between the listed constants. Example: 9013 to 9017 and 9020 to 9100
                // stop the loop. The numbers 9001, 9002, 9012, 9018, 9019, 9101, 9200 and 9999
                // themselves fall through. This break leaves the while loop, not the switch.
                if (intFuncTbl > FN_EMVL2_OPEN && intFuncTbl < FN_EMVL2_MAKE_APP_LIST) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl > FN_EMVL2_MAKE_APP_LIST && intFuncTbl < FN_EMVL2_PASSWORD_DISPLAY_REQ) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl > FN_EMVL2_PASSWORD_INPUT_REQ && intFuncTbl < FN_EMVL2_COMPLETION) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl > FN_EMVL2_COMPLETION && intFuncTbl < FN_EMVL2_CONTINUOUS_PROCESS) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                } else if (intFuncTbl > FN_EMVL2_CONTINUOUS_PROCESS && intFuncTbl < FN_EMVL2_CLOSE) {
                    intRValue = BtUtils.byteArrayToIntLittleEndian(rValue);
                    break;
                }
            } else {
                // A read error ends the run with intRValue as last set, and that is 0 if no result
                // was recorded, so the port is closed.
                Log.e(TAG, "[ERR ] continuousProcess() -> getOnePacket ret= " + retResponse);
                break;
            }
        }

        // The port is closed only on result 0. Any other result, such as an application count of
        // 3, leaves the connection open and isOpened true for the next call.
        if (isOpened == true && intRValue == 0) {
            mBtPort.close();
            isOpened = false;
        }

        return intRValue;

    }

    /**
     * Maps a function number to a short label for log lines. Example: 9013 gives
     * "get_process_option()".
     */
    public String fn_msg(int fn) {

        String msg;
        switch (fn) {
            case FN_EMVL2_OPEN:
                msg = "open()";
                break;
            case FN_EMVL2_POWERUP:
                msg = "powerup()";
                break;
            case FN_EMVL2_SEL_APP_TRM_PARA:
                msg = "sel_app_trm_para()";
                break;
            case FN_EMVL2_BUILD_CANDIDATE_LIST:
                msg = "build_candidate_list()";
                break;
            case FN_EMVL2_MAKE_APP_LIST:
                msg = "make_app_list()";
                break;
            case FN_EMVL2_GET_PROCESS_OPTION:
                msg = "get_process_option()";
                break;
            case FN_EMVL2_READ_APP_DATA:
                msg = "read_app_data()";
                break;
            case FN_EMVL2_OFFLINE_DATA_AUTH:
                msg = "offline_data_auth()";
                break;
            case FN_EMVL2_PROCESS_RESTRICT:
                msg = "process_restrict()";
                break;
            case FN_EMVL2_CARDHOLDER_VERIFICATION:
                msg = "cardholder_verificaiton()";
                break;
            case FN_EMVL2_PASSWORD_DISPLAY_REQ:
                msg = "password()";
                break;
            case FN_EMVL2_TERM_RISK_MANAGE:
                msg = "risk_manage()";
                break;
            case FN_EMVL2_TERM_ACTION_ANALYSIS:
                msg = "term_action_analysis()";
                break;
            case FN_EMVL2_CARD_ACTION_ANALYSIS:
                msg = "card_action_analysis()";
                break;
            case FN_EMVL2_ONLINE_PROCESS:
                msg = "online_process()";
                break;
            case FN_EMVL2_COMPLETION:
                msg = "completion()";
                break;
            case FN_EMVL2_CONTINUOUS_PROCESS:
                msg = "continuous process()";
                break;
            case FN_EMVL2_SELECT_AID:
                msg = "selct_aid()";
                break;
            default:
                // FN_EMVL2_TOTAL_AMOUNT, FN_EMVL2_PASSWORD_INPUT_REQ, FN_EMVL2_CLOSE and unknown
                // numbers all land here and are logged numerically.
                msg = "func_int = " + fn;
        }

        return msg;
    }

    /**
     * Posts a password prompt to handler and returns true whatever happens to the message. The
     * handler decides how arg1 and obj are shown.
     */
    public boolean passwordDialog(Handler handler, int RetryCount) {

        Message msg = handler.obtainMessage();

        String strpasswordPopup;

        // 3 means no failed attempts yet. Any other count produces the retry text; example: 2
        // gives "Invalid password.\nRetry 2 times."
        if (RetryCount == 3) {
            strpasswordPopup = "Please enter your password.";
        } else {
            strpasswordPopup = "Invalid password.\n" + "Retry " + RetryCount + " times.";
        }

        msg = handler.obtainMessage();

        // arg1 = 1 with a String in obj is the message shape that both dialog methods post.
        msg.arg1 = 1;

        msg.obj = strpasswordPopup;

        handler.sendMessage(msg);

        return true;
    }

    /**
     * Posts the fixed amount prompt to handler using the same message shape as passwordDialog, and
     * returns true.
     */
    public boolean amountDialog(Handler handler) {

        Message msg = handler.obtainMessage();

        String strpasswordPopup;

        strpasswordPopup = "Please enter your amount.";

        msg = handler.obtainMessage();

        // arg1 = 1 here too, so the handler cannot tell the amount prompt from a password prompt
        // except by the text in obj.
        msg.arg1 = 1;

        msg.obj = strpasswordPopup;

        handler.sendMessage(msg);

        return true;
    }
}
