/*
 * Turns text, 1-bit BMP images and barcodes into raster blocks in one shared byte buffer, and
 * exchanges BtProtocol packets with a printer over BtPort to open it, query it, send that buffer
 * and close it. Each request is sent once and then followed by a polling loop that skips packets
 * for other functions until the matching ACK or NAK arrives. Each queued block is a 4-byte
 * little-endian length, escape-led header strings carrying x, y and raster length, four size bytes
 * and the raster, and every segment begins with a count byte that tallies its blocks. A running
 * vertical total starts a new segment once it reaches 1500, and start() then sends the segments
 * one packet at a time, waiting for each to print. open() must succeed before anything is queued,
 * the buffer is emptied only by start() or the next open(), and close() may run on another thread
 * while start() waits.
 */
package com.seltevo.api;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;

import com.seltevo.api.common.BtConstants;
import com.seltevo.api.common.BtCountArray;
import com.seltevo.libbarcode.BarcodeEncoder;
import com.seltevo.libbarcode.BarcodeFormat;

import java.io.InputStream;

public class BtPrnDevice {

    final String TAG = "PrnDevice";

    /**
     * Function codes sent as the request id in BtProtocol packets; replies are matched by
     * comparing each incoming packet's little-endian function field with the code that was sent.
     */
    public final static byte FN_PRN_OPEN = 30;
    public final static byte FN_PRN_CLOSE = 31;
    public final static byte FN_PRN_SAVE_FEED_KEY = 32;
    public final static byte FN_PRN_WRITE_STR = 33; //not defined yet
    public final static byte FN_PRN_WRITE_IMAGE = 34; //not defined yet
    public final static byte FN_PRN_WORKING = 35;
    public final static byte FN_PRN_WRITE_PCL = 36;
    public final static byte FN_PRN_RESTART = 37;
    public final static byte FN_PRN_STATUS = 38;
    public final static byte FN_PRN_PAPER_FEED = 40;

    /**
     * Status codes the printer returns in rValue with an ACK; start() stops waiting on
     * ALL_PAGE_PRINTING_FINISH or NO_PAPER and keeps waiting on any other, while restart() also
     * treats NORMAL as a reason to wait longer.
     */
    public final static int PRT_STATUS_NORMAL = 0xFF;

    public final static int PRT_STATUS_NO_PAPER = 0x35;
    public final static int PRT_STATUS_TIMEOUT_ERROR = 0x36;
    public final static int PRT_STATUS_NO_PAPER_MARK_DETECTION_SEEK_FINISHED = 0x37;
    public final static int PRT_STATUS_HEAD_SEEK_FINISH = 0x40;
    public final static int PRT_STATUS_HEAD_SEEK_ERROR = 0x41;
    public final static int PRT_STATUS_PRINTING = 0x48;
    public final static int PRT_STATUS_ALL_PAGE_PRINTING_FINISH = 0x60;
    public final static int PRT_STATUS_ONE_PAGE_PRINTING_FINISH = 0x61;

    /**
     * Returned by start() in place of a device status when the battery is below mLimitBattPercent;
     * it lies outside the one-byte range of the status codes.
     */
    public final static int PRT_BATTERY_CUTOFF = 0xFF01;

    /**
     * Bits for iFlag: the low byte holds style bits that can be OR-ed together and bits 8 to 11
     * hold alignment, so one int carries both, e.g. PRT_STRING_OPTION_BOLD |
     * PRT_OPTION_ALIGN_CENTER = 0x101.
     */
    public final static int PRT_STRING_OPTION_NORMAL = 0x00000000;
    public final static int PRT_STRING_OPTION_BOLD = 0x00000001;
    public final static int PRT_STRING_OPTION_UNDERLINE = 0x00000002;
    public final static int PRT_STRING_OPTION_REVERSE = 0x00000004;
    public final static int PRT_STRING_OPTION_DOUBLE_WIDTH = 0x00000010;
    public final static int PRT_STRING_OPTION_DOUBLE_HEIGHT = 0x00000020;

    public final static int PRT_STRING_OPTION_MASK = 0x000000FF;

    /**
     * Alignment is tested bit by bit with center first, so a flag with both alignment bits set is
     * centred; left is the zero value and keeps the caller's x.
     */
    public final static int PRT_OPTION_ALIGN_LEFT = 0x00000000;
    public final static int PRT_OPTION_ALIGN_CENTER = 0x00000100;
    public final static int PRT_OPTION_ALIGN_RIGHT = 0x00000200;

    public final static int PRT_OPTION_ALIGH_MASK = 0x00000F00;

    /**
     * Result codes of the write methods and start(); the write methods use -1 instead for a closed
     * device or rejected input.
     */
    public final static int PRT_SUCCESS = 0x00;
    public final static int PRT_ERR_FAIL= 0x01;
    public final static int PRT_ERR_OVERFLOW = 0x02;
    public final static int PRT_ERR_NO_PAPER = 0x03;
    public final static int PRT_ERR_NO_RESPONSE = 0x04;
    public final static int PRT_ERR_ENTER_KEY = 0x05;


    /**
     * The overflow checks compare only raster bytes against PRT_BUFF_LIMIT, so the 1000 bytes
     * below PRT_BUFF_SIZE are what is left for header strings, length fields and count bytes.
     */
    private static final int PRT_BUFF_SIZE = (200000);
    private static final int PRT_BUFF_LIMIT = (PRT_BUFF_SIZE-1000);
    /**
     * Pixels across one printed line; center and right alignment place a block within this width.
     */
    private static final int PRT_PIXEL_PER_LINE = (384);

    /**
     * Carries every request; opened by open() and closed by close() or by an open() that got no
     * ACK.
     */
    BtPort mBtPort;
    /**
     * Volatile so a clear made by close() on another thread is seen by start()'s wait loops.
     */
    private volatile boolean isOpened;
    /**
     * Shared output buffer; index 0 is the count byte of the first segment and queued blocks
     * follow from index 1.
     */
    private byte[] mPhysBuff;
    /**
     * Next free index in mPhysBuff: 1 when empty, and the number of bytes a single-segment start()
     * sends.
     */
    private int mPhysBuffNextIndex;
    /**
     * 0 while everything fits one segment; the first split raises it straight to 2, so from then
     * on mTail[mPartialPacketCount-1] is the offset of the newest segment's count byte.
     */
    private int mPartialPacketCount;
    /**
     * Index into mTail of the next boundary start() sends up to; 1 means no segmented send is in
     * progress.
     */
    private int mPartialPacketIndex;
    /**
     * Sum of block height plus y plus 1 since the last split; reaching 1500 starts a new segment,
     * and a finished print resets it to 0.
     */
    private int mTotalPy;
    /**
     * Offset in mPhysBuff where the next segment start() sends begins; kept across a no-paper
     * return so restart() resumes from it.
     */
    private int mHead;
    /**
     * Segment start offsets: entry 0 stays 0 for the first segment and each split fills the next
     * entry with its new count byte's offset. Ten entries cap the segments, and a write needing an
     * eleventh returns PRT_ERR_OVERFLOW.
     */
    private int mTail[];
    /**
     * Line spacing sent with the open request and only stored here.
     */
    private int mLineSpace;
    private int mPreference;
    /**
     * Height in pixels of the most recently queued block; getLastStep() reports it plus one.
     */
    private int mLastPrtStep;
    /**
     * Battery percentage below which start() refuses to print; 15 unless setLimitBatteryPercent()
     * changes it.
     */
    private int mLimitBattPercent;
    /**
     * True while start() runs; close() polls it to wait for a print to end.
     */
    private volatile boolean btPrinting = false;
    /**
     * Used only to reach the battery service; null skips the battery check in start().
     */
    Activity mActivity;
    Handler handler;



    /**
     * Leaves mActivity null, so start() skips the battery check for this instance.
     */
    public BtPrnDevice() {
        super();
        mBtPort = new BtPort();
        isOpened = false;
        mPhysBuff = new byte[PRT_BUFF_SIZE];
        mLimitBattPercent = 15;
        mActivity = null;
    }

    /**
     * Keeps the activity so start() can read the battery level through its system service before
     * each print.
     */
    public BtPrnDevice(Activity activity) {
        super();
        mBtPort = new BtPort();
        isOpened = false;
        mPhysBuff = new byte[PRT_BUFF_SIZE];

        mActivity = activity;
        mLimitBattPercent = 15;
    }

    /**
     * Opens with preference 8 and line spacing 6.
     */
    public boolean open()
    {
        return open(8, 6);
    }

    /**
     * Resets the buffer state, opens the port and sends FN_PRN_OPEN carrying iPref and iLineSpace,
     * then polls for the reply. Returns true on ACK and false on NAK, on a getOnePacket error or
     * after 300 empty polls about 10 ms apart, roughly 3 s. While already open it returns true
     * without sending anything.
     */
    public boolean open(int iPref, int iLineSpace){

        int count=0;
        int iTxSize=0;
        boolean bAck = false;
        byte[] SendPacket = new byte[40];
        byte[] data = new byte[100];
        int retResponse=0;
        int retryCount = 0;
        BtCountArray[] BtArray = new BtCountArray[2];
        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        if(isOpened == false)
        {
            mLineSpace = iLineSpace;
            mPreference = iPref;
            // The flag is set before any reply arrives and is cleared again below when no ACK
            // comes.
            isOpened = true;
            // Index 0 is reserved for the first segment's block count, so data begins at 1.
            mPhysBuffNextIndex = 1;
            mPhysBuff[0] = 0x00;
            // mLastPrtStep starts at 0x24, the same value feed() subtracts from its step count.
            mLastPrtStep = 0x24;
            mTotalPy = 0;
            mHead = 0;
            // A fresh array puts entry 0 at offset 0, the first segment's count byte.
            mTail = new int[10];
            mPartialPacketCount = 0;
            mPartialPacketIndex = 1;
            mBtPort.open();
            // Two 4-byte parameter fields, each holding its value in the first byte only, so iPref
            // and iLineSpace are cut to their low 8 bits.
            count = 2;
            BtArray[0] = new BtCountArray();
            BtArray[0].mCount = 4;
            BtArray[0].mData = new byte[BtArray[0].mCount];
            BtArray[0].mData[0] = (byte)iPref;

            BtArray[1] = new BtCountArray();
            BtArray[1].mCount = 4;
            BtArray[1].mData = new byte[BtArray[1].mCount];
            BtArray[1].mData[0] = (byte)iLineSpace;
            // makeInRequest returns the packet length, and only that many bytes of SendPacket are
            // written.
            iTxSize = BtProtocol.makeInRequest(FN_PRN_OPEN, (byte)count, BtArray, SendPacket);

            mBtPort.Write(SendPacket, 0, iTxSize);
            // The loop treats 0 from getOnePacket as nothing yet and sleeps 10 ms, a positive
            // value as a packet to inspect, and a negative value as an error that ends the wait.
            while(true) {
                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                    retryCount++;
                    if (retryCount == 300)
                        break;
                }
                else if(retResponse>0){
                    // Packets for other functions, such as key events, are logged and skipped so a
                    // stray key press doesn't end the wait.
                    int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if(intFuncTbl != FN_PRN_OPEN){
                        if(intFuncTbl == BtConstants.FN_KEY_EVENT){
                            Log.i(TAG, "key="+data[0]);
                        }
                    }
                    else{
                        // Any other first data byte leaves bAck false but still ends the wait.
                        if(data[0] == BtConstants.ACK){
                            bAck = true;
                        }
                        else if(data[0] == BtConstants.NAK){
                            bAck = false;
                        }
                        break;
                    }
                }
                else{
                    Log.e(TAG, "[ERR ] open() -> getOnePacket ret= "+retResponse);
                    break;
                }
            }
            // A refused or unanswered open leaves the device closed, so the next open sends again.
            if(!bAck){
                mBtPort.close();
                isOpened = false;
            }
        }
        else{
            Log.i(TAG, "PrnDevice is already opened");
            return (true);
        }

        return bAck;
    }

    /**
     * If start() is printing, clears isOpened and waits up to 1000 polls of 10 ms for it to
     * finish, then sends FN_PRN_CLOSE and waits up to 1000 empty polls for the reply. The port is
     * closed and isOpened cleared whatever the reply, and the result is true only on ACK; closing
     * a device that isn't open returns true.
     */
    public boolean close(){

        int count=0,iTxSize=0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int retResponse=0;
        int retryCount = 0;
        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        if(isOpened == true)
        {
            count=0;
            iTxSize=0;
            data[0]=0;
            count=0;

            // start() checks isOpened after each read, so clearing it here lets that loop end with
            // PRT_ERR_FAIL instead of waiting for the printer's answer.
            if(btPrinting){
                isOpened = false;
            }

            // An interrupt here is logged and the wait goes on; after 1000 tries the close request
            // is sent anyway.
            while(btPrinting){
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                retryCount++;
                if(retryCount == 1000)
                    break;
            }
            // The counter is reused for the reply wait, so it starts again from 0.
            retryCount = 0;
            count=0;
            iTxSize = BtProtocol.makeInRequest(FN_PRN_CLOSE, (byte)count, 0, data, SendPacket);

            mBtPort.Write(SendPacket, 0, iTxSize);
            while(true) {
                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return false;
                    }
                    retryCount++;
                    if (retryCount == 1000)
                        break;
                } else if (retResponse > 0) {
                    int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if (intFuncTbl != FN_PRN_CLOSE) {
                        if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                            Log.i(TAG, "key=" + data[0]);
                        }
                    } else {
                        if (data[0] == BtConstants.ACK) {
                            bAck = true;
                        } else if (data[0] == BtConstants.NAK) {
                            bAck = false;
                        }
                        break;
                    }
                } else {
                    Log.e(TAG, "[ERR ] close() -> getOnePacket ret= " + retResponse);
                    break;
                }
            }
            mBtPort.close();
            isOpened = false;
        }
        else{
            Log.i(TAG, "PrnDevice is not opened");
            return (true);
        }
        return bAck;
    }

    /**
     * Sends FN_PRN_SAVE_FEED_KEY with iKey's low byte as the single data byte and returns true
     * only on ACK; false when closed, on NAK, on a getOnePacket error or after 1000 empty polls.
     */
    public boolean saveFeedKey(int iKey){

        int count=0,iTxSize=0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[20];
        int retResponse=0;
        int retryCount = 0;

        if(isOpened == false)
            return (false);

        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        count=1;
        data[0]=(byte)iKey;
        iTxSize = BtProtocol.makeInRequest(FN_PRN_SAVE_FEED_KEY, (byte)count, 1 , data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);
        while(true) {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
            if (retResponse == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return false;
                }
                retryCount++;
                if (retryCount == 1000)
                    break;
            } else if (retResponse > 0) {
                int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl != FN_PRN_SAVE_FEED_KEY) {
                    if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                        Log.i(TAG, "key=" + data[0]);
                    }
                } else {
                    if (data[0] == BtConstants.ACK) {
                        bAck = true;
                    } else if (data[0] == BtConstants.NAK) {
                        bAck = false;
                    }
                    break;
                }
            }
            else{
                Log.e(TAG, "[ERR ] saveFeedKey() -> getOnePacket ret= "+retResponse);
                break;
            }
        }

        return bAck;
    }

    /**
     * Asks the printer for its working state. Returns -1 when closed or when no matching one-byte
     * reply comes within 300 empty polls; for a matching reply with exactly one data byte it
     * returns rValue on ACK and 0x15 for any other byte.
     */
    public int workAndState(){

        int count=0,iTxSize=0;
        int bAck = -1;
        byte[] SendPacket = new byte[20];
        byte[] ReData = new byte[100];
        byte[] data = new byte[100];
        int retResponse=0;
        int retryCount = 0;

        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        if(isOpened == false)
            return (-1);

        count=0;
        data[0]=0;
        count=0;
        iTxSize = BtProtocol.makeInRequest(FN_PRN_WORKING, (byte)count, 0, data, SendPacket);

        mBtPort.Write(SendPacket, 0, iTxSize);

        // A matching reply doesn't end this loop: it keeps reading, and only the first empty poll
        // after a result is set stops it, so packets already queued are drained and the last
        // matching one decides the result.
        while(true) {
            retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
            if (retResponse == 0) {
                if (bAck == -1) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return -1;
                    }
                    retryCount++;
                    if (retryCount == 300)
                        break;
                }
                else
                    break;
            } else if (retResponse > 0) {
                int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                if (intFuncTbl != FN_PRN_WORKING) {
                    if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                        Log.i(TAG, "IccCheck key=" + data[0]);
                    }
                } else {
                    int intReceivedBytes = BtUtils.byteArrayToIntLittleEndian(receivedBytes);
                    // A matching reply with any other data length is ignored and the wait goes on.
                    if(intReceivedBytes==1) {
                        if (data[0] == BtConstants.ACK) {
                            bAck = BtUtils.byteArrayToIntLittleEndian(rValue);
                        } else {
                            bAck = 0x15;
                        }
                    }
                }
            } else {
                Log.e(TAG, "[ERR ] workAndState() -> getOnePacket ret= " + retResponse);
                break;
            }
        }

        return bAck;
    }

    /**
     * Implemented natively. writeBuffer hands it the buffer, the block's pixels, the index of the
     * last size byte, the pixel count and the reverse flag, then adds one to the returned index to
     * get the next free position.
     */
    public native int getPrintImage(byte[] buff,int[] pixels,int iIndex,int iPixCnt,boolean reverse);

    /**
     * Draws strData in white with a monospaced font onto a new RGB_565 bitmap and queues it as one
     * block: 4-byte length, header strings, four size bytes and the raster from getPrintImage.
     * Returns -1 when closed or strData is null, PRT_ERR_OVERFLOW when the buffer or segment table
     * is full, otherwise PRT_SUCCESS.
     */
    public int writeBuffer(int x,int y,String strData,int iFlag){

        if(isOpened == false)
            return (-1);

        boolean reverseImage = false;

        TextPaint paint = new TextPaint();

        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.MONOSPACE);

        // Base size 30 px at horizontal scale 0.7 with slightly negative letter spacing, which
        // narrows the glyphs.
        float TextSize = 30;
        float ScaleX = 0.7f;
        paint.setLetterSpacing(-0.025f);

        if(strData == null)
            return -1;

        if((iFlag & PRT_STRING_OPTION_BOLD) != 0)
            paint.setFakeBoldText(true);

        if((iFlag & PRT_STRING_OPTION_UNDERLINE) != 0)
            paint.setUnderlineText(true);

        if((iFlag & PRT_STRING_OPTION_REVERSE) != 0)
            reverseImage = true;

        // Size and scale are set together so only the requested axis doubles: normal is 30 at 0.7
        // (21 across), height-only 60 at 0.35 (still 21 across, twice as tall), width-only 30 at
        // 1.4, and both 60 at 0.7.
        if((iFlag & PRT_STRING_OPTION_DOUBLE_HEIGHT) != 0 && (iFlag & PRT_STRING_OPTION_DOUBLE_WIDTH) != 0){
            paint.setTextSize(TextSize*2.f);
            paint.setTextScaleX(ScaleX);
        }
        else if((iFlag & PRT_STRING_OPTION_DOUBLE_HEIGHT) != 0){
            paint.setTextSize(TextSize*2.f);
            paint.setTextScaleX(ScaleX/2.f);
        }
        else if((iFlag & PRT_STRING_OPTION_DOUBLE_WIDTH) != 0){
            paint.setTextSize(TextSize);
            paint.setTextScaleX(ScaleX*2.f);
        }
        else{
            paint.setTextSize(TextSize);
            paint.setTextScaleX(ScaleX);
        }

        // ascent() is negative, so baseline is the distance from the bitmap's top to the text
        // baseline, and the height spans ascent plus descent.
        float baseline = -paint.ascent();
        int iWidth = (int) (paint.measureText(strData) + 0.0f);
        int iHeight = (int) (baseline + paint.descent() + 0.0f);
        mLastPrtStep = iHeight;

        // Each block adds its height plus its y gap plus one; e.g. height 35 with y 0 adds 36.
        mTotalPy += mLastPrtStep + y + 1;

        // Rounding the width up to a multiple of 8 makes every row pack into whole bytes. For
        // example, 101 px becomes 104, and at a height of 30 that gives 104 × 30 / 8 = 390 raster
        // bytes.
        // An empty string still makes a blank block one byte wide.
        iWidth = Math.max(8, ((iWidth +7) / 8) * 8);
        Bitmap image = Bitmap.createBitmap(iWidth, iHeight, Bitmap.Config.RGB_565);

        // Once the total reaches 1500 a new segment starts here: its count byte is written at the
        // current index and recorded in mTail, and the total restarts with this block's share. The
        // first split raises the count to 1 beforehand, so mTail[0] keeps the first segment at
        // offset 0.
        if(mTotalPy >= 1500)
        {
            if(mPartialPacketCount == 0)
                mPartialPacketCount++;

            if(mPartialPacketCount >= mTail.length){
                Log.e(TAG,"Buffer overflow");
                return(PRT_ERR_OVERFLOW);
            }
            mTail[mPartialPacketCount++] = mPhysBuffNextIndex;
            mTotalPy = mLastPrtStep + y + 1;
            mPhysBuff[mPhysBuffNextIndex++] = 0x00;
        }

        // Center and right alignment replace x only when the block is narrower than 384 px; e.g.
        // width 104 gives x = 140 centred or 280 right-aligned.
        if( (iFlag & PRT_OPTION_ALIGN_CENTER) != 0){
            if(iWidth < PRT_PIXEL_PER_LINE)
                x=(PRT_PIXEL_PER_LINE-iWidth)/2;
        }
        else if( (iFlag & PRT_OPTION_ALIGN_RIGHT) != 0)
        {
            if(iWidth < PRT_PIXEL_PER_LINE)
                x=(PRT_PIXEL_PER_LINE-iWidth);
        }

        // The saturation-0 color filter turns the paint's color gray before drawing, so the pixels
        // handed to getPrintImage carry no hue.
        Canvas canvas = new Canvas(image);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cf);
        canvas.drawText(strData, 0, baseline, paint);

        // Checked after any split, so a count byte written just above is already counted in
        // mPhysBuffNextIndex.
        if(mPhysBuffNextIndex + (iWidth*iHeight)/8 > PRT_BUFF_LIMIT){
            Log.e(TAG,"Buffer overflow");
            return(PRT_ERR_OVERFLOW);
        }
        // The block's 4-byte length field sits here and is filled in last, once the block's end is
        // known.
        int totalCountIndex = mPhysBuffNextIndex;
        String strHeader="";
        byte[] data;

        mPhysBuffNextIndex += 4;

        // Each header string starts with the escape byte 0x1b and carries a decimal parameter, so
        // its length varies with x and y; copying strHeader.length() bytes matches the byte count
        // because these strings are plain ASCII.
        strHeader = String.format("%c*b%dM", 0x1b,12);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*p%dX", 0x1b,x);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*p%dY", 0x1b,y);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*r%dA", 0x1b,1);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        // The announced length is the raster plus the four size bytes; for 104 × 30 that is 390 +
        // 4 = 394.
        strHeader = String.format("%c*b%dW", 0x1b,(iWidth*iHeight)/8 + 4);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();

        // getPixels fills one int per pixel row by row, with stride iWidth matching the bitmap
        // width.
        int[] pixels = new int[iWidth * iHeight];
        image.getPixels(pixels,0,iWidth,0, 0, iWidth, iHeight);

        // Width then height, each as a high byte and a low byte; e.g. width 104 gives 0 and 104.
        mPhysBuff[mPhysBuffNextIndex++]=(byte)(iWidth/256);
        mPhysBuff[mPhysBuffNextIndex++]=(byte)(iWidth%256);
        mPhysBuff[mPhysBuffNextIndex++]=(byte)(iHeight/256);
        // The index isn't advanced past the last size byte; getPrintImage starts from it, and the
        // ++ after the call gives the next free position.
        mPhysBuff[mPhysBuffNextIndex]=(byte)(iHeight%256);

        mPhysBuffNextIndex = getPrintImage(mPhysBuff,pixels,mPhysBuffNextIndex,iWidth*iHeight,reverseImage);
        mPhysBuffNextIndex++;

        // The stored length covers everything after the 4-byte field itself, headers and raster
        // included.
        byte[] aTotalcount = BtUtils.intToByteArrayLittleEndian(mPhysBuffNextIndex - totalCountIndex - 4);
        System.arraycopy(aTotalcount,0,mPhysBuff,totalCountIndex,4);

        // Bumps the block count of the current segment: the byte at mTail[0] (offset 0) before any
        // split, otherwise the newest segment's count byte; it is a single byte.
        if(mPartialPacketCount == 0)
            mPhysBuff[mTail[mPartialPacketCount]]++;
        else
            mPhysBuff[mTail[mPartialPacketCount-1]]++;
        return PRT_SUCCESS;
    }

    /**
     * Queues a 1-bit BMP read from inp as one block laid out like the text blocks; other bit
     * depths return -1. The width must be a multiple of 8, x is replaced by alignment as for text,
     * and the stream must support reset() to its start. Returns -1 when closed or unreadable,
     * PRT_ERR_OVERFLOW when full.
     */
    public int writeBuffer(int x,int y,InputStream inp, int iFlag)
    {
        BitmapInfoHeader bmpInfoHeader=null;
        BitmapFileHeader bmpFileHeader=null;

        byte[] arrBmpFileHeader = new byte[BitmapFileHeader.BMP_FILE_HEADER_SIZE];

        byte[] arrBmpInfoHeader = new byte[BitmapInfoHeader.BMP_INFO_HEADER_SIZE];
        byte [] imageData = null;
        int iWidth;
        int iHeight;
        int ibitCount;
        int ibytesPerWidth;
        boolean reverseImage = false;
        int i;

        if(isOpened == false)
            return (-1);

        try {
            // The header is read only when more than 14 bytes are available; otherwise the array
            // stays zero and the BM check below returns -1.
            if(inp.available()>BitmapFileHeader.BMP_FILE_HEADER_SIZE)
                inp.read(arrBmpFileHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bmpFileHeader = new BitmapFileHeader(arrBmpFileHeader);

        if(bmpFileHeader.bfType != 0x4d42) // Check BM
        {
            Log.e(TAG,"It is not a bmp file");
            return (-1);
        }

        // If the info header isn't read, the zero array gives a bit count of 0 and the default
        // case returns -1.
        try {
            if(inp.available()>BitmapInfoHeader.BMP_INFO_HEADER_SIZE)
                inp.read(arrBmpInfoHeader);
        } catch (Exception e) {
            e.printStackTrace();
        }

        bmpInfoHeader = new BitmapInfoHeader(arrBmpInfoHeader);

        ibitCount = bmpInfoHeader.biBitCount;

        switch(ibitCount)
        {
            case BitmapInfoHeader.BMP_1BIT_COLOR:
                Log.i(TAG, "1 bit bitmap");
                iWidth = bmpInfoHeader.biWidth;
                iHeight = bmpInfoHeader.biHeight;

                // The long product keeps a large width × height from wrapping before the compare.
                // A negative height, which the BMP format uses for top-down rows, is rejected
                // here.
                if (iWidth <= 0 || iHeight <= 0 || (long) iWidth * iHeight / 8 > PRT_BUFF_LIMIT)
                {
                    Log.e(TAG, "[ERR] Invalid bitmap size " + iWidth + "x" + iHeight);
                    return (-1);
                }

                mLastPrtStep = iHeight;

                mTotalPy += mLastPrtStep + y + 1;

                // The same segment split as for text; it runs before the width check below.
                if(mTotalPy >= 1500)
                {
                    if(mPartialPacketCount == 0)
                        mPartialPacketCount++;

                    if(mPartialPacketCount >= mTail.length){
                        Log.e(TAG,"Buffer overflow");
                        return(PRT_ERR_OVERFLOW);
                    }
                    mTail[mPartialPacketCount++] = mPhysBuffNextIndex;
                    mTotalPy = mLastPrtStep + y + 1;
                    mPhysBuff[mPhysBuffNextIndex++] = 0x00;
                }

                // Check block size
                if ((iWidth % 8) != 0)
                {
                    Log.e(TAG, "[ERR] The width is only supported with multiples of 8.");
                    return (-1);
                }

                // BMP pads each stored row to 4 bytes while the printer gets exactly iWidth / 8
                // bytes per row; e.g. width 200 sends 25 bytes per row out of 28 stored.
                ibytesPerWidth = iWidth/8;
                int ibytesPerRow = (iWidth + 31) / 32 * 4; // BMP rows are padded to 4 bytes

                if(mPhysBuffNextIndex + (iWidth*iHeight)/8 > PRT_BUFF_LIMIT){
                    Log.e(TAG,"Buffer overflow");
                    return(PRT_ERR_OVERFLOW);
                }

                if( (iFlag & PRT_STRING_OPTION_REVERSE) != 0)
                    reverseImage = true;
                if( (iFlag & PRT_OPTION_ALIGN_CENTER) != 0){
                    if(iWidth < PRT_PIXEL_PER_LINE)
                        x=(PRT_PIXEL_PER_LINE-iWidth)/2;
                }
                else if( (iFlag & PRT_OPTION_ALIGN_RIGHT) != 0)
                {
                    if(iWidth < PRT_PIXEL_PER_LINE)
                        x=(PRT_PIXEL_PER_LINE-iWidth);
                }

                // reset() must bring the stream back to the file's first byte because bfOffset
                // counts from there; if it throws, the method returns -1. Only ibytesPerRow ×
                // iHeight bytes are read after the pixel offset.
                try {
                    inp.reset();
                    inp.skip(bmpFileHeader.bfOffset);
                    imageData = new byte[ibytesPerRow * iHeight];
                    inp.read(imageData,0,ibytesPerRow * iHeight);

                    // By default every byte is inverted; with PRT_STRING_OPTION_REVERSE the BMP's
                    // bits are sent as stored.
                    if(reverseImage == false)
                    {
                        for(i = 0 ; i<ibytesPerRow * iHeight; i++)
                            imageData[i] = (byte)(imageData[i] ^ 0xff);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return (-1);
                }

                int totalCountIndex = mPhysBuffNextIndex;
                String strHeader="";
                byte[] data;

                mPhysBuffNextIndex += 4;

                strHeader = String.format("%c*b%dM", 0x1b,12);
                data = strHeader.getBytes();
                System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
                mPhysBuffNextIndex += strHeader.length();
                strHeader = String.format("%c*p%dX", 0x1b,x);
                data = strHeader.getBytes();
                System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
                mPhysBuffNextIndex += strHeader.length();
                strHeader = String.format("%c*p%dY", 0x1b,y);
                data = strHeader.getBytes();
                System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
                mPhysBuffNextIndex += strHeader.length();
                strHeader = String.format("%c*r%dA", 0x1b,1);
                data = strHeader.getBytes();
                System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
                mPhysBuffNextIndex += strHeader.length();
                // Raster length plus the four size bytes; because the width is a multiple of 8 it
                // equals the bytes copied below, e.g. 200 × 50 gives 1250 + 4.
                strHeader = String.format("%c*b%dW", 0x1b,(iWidth*iHeight)/8 + 4);
                data = strHeader.getBytes();
                System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
                mPhysBuffNextIndex += strHeader.length();

                mPhysBuff[mPhysBuffNextIndex++]=(byte)(iWidth/256);
                mPhysBuff[mPhysBuffNextIndex++]=(byte)(iWidth%256);
                mPhysBuff[mPhysBuffNextIndex++]=(byte)(iHeight/256);
                mPhysBuff[mPhysBuffNextIndex++]=(byte)(iHeight%256);

                // BMP rows are stored bottom-up
                for(i = 1; i <= iHeight; i++)
                {
                    // i = 1 takes the last stored row, the top of the picture, so rows enter
                    // mPhysBuff top first, each without its padding.
                    System.arraycopy(imageData,ibytesPerRow*(iHeight-i),mPhysBuff,mPhysBuffNextIndex,ibytesPerWidth);
                    mPhysBuffNextIndex+= ibytesPerWidth;
                }

                byte[] aTotalcount = BtUtils.intToByteArrayLittleEndian(mPhysBuffNextIndex - totalCountIndex - 4);
                System.arraycopy(aTotalcount,0,mPhysBuff,totalCountIndex,4);

                if(mPartialPacketCount == 0)
                    mPhysBuff[mTail[mPartialPacketCount]]++;
                else
                    mPhysBuff[mTail[mPartialPacketCount-1]]++;

                return PRT_SUCCESS;

            // Only 1-bit images are queued; every other bit count returns -1 before the buffer or
            // totals change.
            case BitmapInfoHeader.BMP_16BIT_COLOR:
                Log.w(TAG, "16 bit bitmap is not supported. But It will be supported in the coming future");
                return -1;
            case BitmapInfoHeader.BMP_24BIT_COLOR:
                Log.w(TAG, "24 bit bitmap is not supported. But It will be supported in the coming future");
                return -1;
            case BitmapInfoHeader.BMP_32BIT_COLOR:
                Log.w(TAG, "32 bit bitmap is not supported. But It will be supported in the coming future");
                return -1;
            default:
                Log.w(TAG, "It  is not supported "+ibitCount);
                return -1;
        }
    }

    /**
     * Encodes str with BarcodeEncoder into rowSize × iHeight raster bytes plus 4 extra bytes. It
     * copies that whole array as the block body, so it must already begin with the size bytes.
     * Returns -1 when not open.
     */
    public int writeBarcode(int x,int y,String str,BarcodeFormat format,int iWidth,int iHeight){
        BarcodeEncoder barcode = new BarcodeEncoder();

        if(isOpened == false)
            return (-1);


        // Rows are rounded up to whole bytes; e.g. width 100 and height 50 give 13 bytes per row
        // and len = 13 × 50 + 4 = 654.
        int rowSize = (iWidth + 7)/ 8;
        int len = rowSize * iHeight + 4;
        byte[] prnImgdata = new byte[len];
        barcode.createPrnImageEx(str, format, iWidth, iHeight,prnImgdata);

        // The overflow check and the announced raster length use the padded rows' length.
        if(mPhysBuffNextIndex + rowSize * iHeight > PRT_BUFF_LIMIT){
            Log.e(TAG,"Buffer overflow");
            return(PRT_ERR_OVERFLOW);
        }
        // The height and running total change only after the overflow check passes, so a barcode
        // rejected there leaves them as they were.
        mLastPrtStep = iHeight;
        mTotalPy += mLastPrtStep + y + 1;

        if(mTotalPy >= 1500)
        {
            if(mPartialPacketCount == 0)
                mPartialPacketCount++;

            if(mPartialPacketCount >= mTail.length){
                Log.e(TAG,"Buffer overflow");
                return(PRT_ERR_OVERFLOW);
            }
            mTail[mPartialPacketCount++] = mPhysBuffNextIndex;
            mTotalPy = mLastPrtStep + y + 1;
            mPhysBuff[mPhysBuffNextIndex++] = 0x00;
        }

        int totalCountIndex = mPhysBuffNextIndex;
        String strHeader="";
        byte[] data;

        mPhysBuffNextIndex += 4;

        strHeader = String.format("%c*b%dM", 0x1b,12);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*p%dX", 0x1b,x);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*p%dY", 0x1b,y);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        strHeader = String.format("%c*r%dA", 0x1b,1);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();
        // The announced length is len, the same raster-plus-four rule the other writers use.
        strHeader = String.format("%c*b%dW", 0x1b,len);
        data = strHeader.getBytes();
        System.arraycopy(data,0,mPhysBuff,mPhysBuffNextIndex,strHeader.length());
        mPhysBuffNextIndex += strHeader.length();

        // The encoder's whole array, size bytes included, becomes the block body.
        System.arraycopy(prnImgdata,0,mPhysBuff,mPhysBuffNextIndex,prnImgdata.length);
        mPhysBuffNextIndex += prnImgdata.length;

        byte[] aTotalcount = BtUtils.intToByteArrayLittleEndian(mPhysBuffNextIndex - totalCountIndex - 4);
        System.arraycopy(aTotalcount,0,mPhysBuff,totalCountIndex,4);
        if(mPartialPacketCount == 0)
            mPhysBuff[mTail[mPartialPacketCount]]++;
        else
            mPhysBuff[mTail[mPartialPacketCount-1]]++;
        return PRT_SUCCESS;
    }

    /**
     * Queues a blank one-space text block at x 0 with y = motorStepNum - 0x24, e.g. 100 gives y =
     * 64, and returns PRT_SUCCESS whatever writeBuffer returned.
     */
    public int feed(int motorStepNum) {
        writeBuffer(0,(motorStepNum-0x24)," ",0);
        return PRT_SUCCESS;
    }

    /**
     * Sends FN_PRN_STATUS and returns rValue from an ACK and -1 on NAK; it returns 1 when closed,
     * on a getOnePacket error, after 1000 empty polls or for another first byte. An interrupt
     * during a poll is logged and the wait continues.
     */
    private int printStatus(){

        int count=0,iTxSize=0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int retResponse=0;
        int iPrnStatus = 1;
        int retryCount = 0;
        int intFuncTbl;

        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        iTxSize=0;
        data[0]=0;
        count=0;
        retryCount = 0;

        if(isOpened == true) {
            iTxSize = BtProtocol.makeInRequest(FN_PRN_STATUS, (byte)count, 0, data, SendPacket);
            mBtPort.Write(SendPacket, 0, iTxSize);

            while (true) {
                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);
                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount++;
                    if (retryCount == 1000)
                        break;
                } else if (retResponse > 0) {
                    intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if (intFuncTbl != FN_PRN_STATUS) {
                        if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                            Log.i(TAG, "key=" + data[0]);
                        }
                    } else {
                        if (data[0] == BtConstants.ACK) {
                            iPrnStatus = BtUtils.byteArrayToIntLittleEndian(rValue);
                        } else if (data[0] == BtConstants.NAK) {
                            iPrnStatus = -1;
                        }
                        break;
                    }
                } else {
                    Log.e(TAG, "[ERR ] printStatus() -> getOnePacket ret= " + retResponse);
                    break;
                }
            }
        }
        else{
            iPrnStatus = 1;
        }

        return iPrnStatus;
    }

    /**
     * Sends FN_PRN_RESTART and waits on a countdown of 200 empty polls, which a NORMAL status
     * resets to 2000. ALL_PAGE_PRINTING_FINISH gives PRT_SUCCESS, NO_PAPER gives PRT_ERR_NO_PAPER
     * and NAK gives PRT_ERR_FAIL; if the countdown ends, the last status read is returned, or 1 if
     * none came. PRT_ERR_FAIL when closed.
     */
    private int printRestart(){

        int count=0,iTxSize=0;
        boolean bAck = false;
        byte[] SendPacket = new byte[20];
        byte[] data = new byte[100];
        int retResponse=0;
        int iPrnStatus = 1;
        int retryCount = 200;

        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        if(isOpened == true)
        {
            iTxSize=0;
            data[0]=0;
            count=0;
            iTxSize = BtProtocol.makeInRequest(FN_PRN_RESTART, (byte)count, 0, data, SendPacket);

            mBtPort.Write(SendPacket, 0, iTxSize);
            while(true) {
                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount--;
                    if (retryCount == 0)
                        break;
                } else if (retResponse > 0) {
                    int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if (intFuncTbl != FN_PRN_RESTART) {
                        if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                            Log.i(TAG, "key=" + data[0]);
                        }
                    } else {
                        if (data[0] == BtConstants.ACK) {
                            iPrnStatus = BtUtils.byteArrayToIntLittleEndian(rValue);

                            if (iPrnStatus == PRT_STATUS_ALL_PAGE_PRINTING_FINISH) {
                                iPrnStatus = PRT_SUCCESS;
                                break;
                            } else if (iPrnStatus == PRT_STATUS_NO_PAPER) {
                                Log.e(TAG, "No Paper");
                                iPrnStatus = PRT_ERR_NO_PAPER;
                                retryCount = 0;
                                break;
                            }
                            else if (iPrnStatus == PRT_STATUS_NORMAL) {
                                retryCount = 2000;
                            }
                            else {
                                Log.e(TAG, "Invalid status " + iPrnStatus);
                            }
                        } else if (data[0] == BtConstants.NAK) {
                            iPrnStatus = PRT_ERR_FAIL;
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "[ERR ] printRestart() -> getOnePacket ret= " + retResponse);
                    break;
                }
            }
        }
        else{
            Log.i(TAG, "PrnDevice is not opened");
            iPrnStatus =  PRT_ERR_FAIL;
        }

        return iPrnStatus;

    }

    /**
     * Sends the buffer and waits for the printer to finish each packet. On success or failure the
     * buffer is emptied afterwards, except on no paper during segmented sending before the last
     * segment, which returns at once and keeps the state for restart().
     */
    public int start (){

        int count=0,iTxSize=0;
        int iIndex=0;
        boolean b1stSendPacket = true;
        int bAck = PRT_SUCCESS;
        int status  = PRT_SUCCESS;
        byte[] SendPacket;
        byte[] data = new byte[100];
        byte[] bPartialBuff;
        int retResponse=0;
        int retryCount = 0;

        // Set before the open check so close() sees a print in progress; each return below clears
        // it again.
        btPrinting = true;

        int intFuncTbl;
        byte[] receivedBytes = new byte[4];
        byte[] funcTbl = new byte[4];
        byte[] rValue = new byte[4];

        if(isOpened == false) {
            btPrinting = false;
            return PRT_ERR_FAIL;
        }

        // Check battery level
        if(mActivity != null) {
            BatteryManager bm = (BatteryManager) mActivity.getSystemService(Context.BATTERY_SERVICE);
            int batt_level = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);

            // BATTERY_PROPERTY_CAPACITY is a percentage; e.g. 12 with the default limit 15 returns
            // PRT_BATTERY_CUTOFF and leaves the queued blocks in place.
            if (batt_level < mLimitBattPercent) {
                btPrinting = false;
                return PRT_BATTERY_CUTOFF;
            }
        }

        Log.d(TAG,"mPhysBuffNextIndex ="+mPhysBuffNextIndex);
        Log.d(TAG,"mTotalPy ="+mTotalPy);

        // count is the single parameter value passed with each write request.
        count=1;
        iIndex=0;
        // Each pass sends one segment and waits for it to print. With two segments: index 1 sends
        // bytes 0 up to mTail[1] and moves mHead there; the next pass matches the last segment,
        // sends from mHead to the end and sets the index back to 1, which ends the loop.
        if(mPartialPacketCount != 0){
            while(true){
                if(mPartialPacketCount  == mPartialPacketIndex)
                {
                    // The last segment runs to the end of the data, and mHead and the index go
                    // back to their empty values.
                    iIndex = mPhysBuffNextIndex - mHead;
                    SendPacket = new byte[iIndex+20];
                    bPartialBuff = new byte[iIndex];
                    System.arraycopy(mPhysBuff,mHead,bPartialBuff,0,iIndex);
                    iTxSize = BtProtocol.makeInRequest(FN_PRN_WRITE_PCL, (byte)count, iIndex, bPartialBuff, SendPacket);

                    mBtPort.Write(SendPacket, 0, iTxSize);

                    mHead = 0;
                    mPartialPacketIndex = 1;
                }
                else
                {
                    // An earlier segment runs up to the next boundary, which becomes the new
                    // mHead.
                    iIndex = mTail[mPartialPacketIndex] - mHead;
                    SendPacket = new byte[iIndex+20];
                    bPartialBuff = new byte[iIndex];
                    System.arraycopy(mPhysBuff,mHead,bPartialBuff,0,iIndex);
                    iTxSize = BtProtocol.makeInRequest(FN_PRN_WRITE_PCL, (byte)count, iIndex, bPartialBuff, SendPacket);

                    mBtPort.Write(SendPacket, 0, iTxSize);

                    mHead = mTail[mPartialPacketIndex++];
                }
                while(true) {
                    retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

                    // close() clears isOpened while this waits; checking after each read ends the
                    // wait with PRT_ERR_FAIL.
                    if(!isOpened){
                        Log.e(TAG,"isOpened is false");
                        bAck = PRT_ERR_FAIL;
                        break;
                    }

                    // Only empty polls count toward the 1000-try limit; a timeout or an interrupt
                    // returns PRT_ERR_NO_RESPONSE at once, before the reset at the end of the
                    // method.
                    if (retResponse == 0) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            Log.e(TAG,"no response");
                            btPrinting = false;
                            return PRT_ERR_NO_RESPONSE;
                        }
                        retryCount++;
                        if (retryCount == 1000) {
                            Log.e(TAG,"PRN_ERR_NO_RESPONSE");
                            btPrinting = false;
                            return PRT_ERR_NO_RESPONSE;
                        }
                    }
                    else if (retResponse > 0) {
                        intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                        // An Enter key event ends the wait with PRT_ERR_ENTER_KEY; other keys are
                        // only logged.
                        if (intFuncTbl != FN_PRN_WRITE_PCL) {
                            if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                                Log.i(TAG, "key=" + data[0]);
                                if (data[0] == BtConstants.BTKEY_ENTER_CODE) {
                                    bAck = PRT_ERR_ENTER_KEY;
                                    break;
                                }
                            }
                        } else {
                            // Statuses other than the two below keep the wait going.
                            if (data[0] == BtConstants.ACK) {
                                status = BtUtils.byteArrayToIntLittleEndian(rValue);
                                // retryCount is zeroed so the next segment gets its own 1000
                                // polls.
                                if (status == PRT_STATUS_ALL_PAGE_PRINTING_FINISH) {
                                    bAck = PRT_SUCCESS;
                                    mTotalPy = 0;
                                    retryCount = 0;
                                    break;
                                } else if (status == PRT_STATUS_NO_PAPER) {
                                    Log.e(TAG, "No Paper");
                                    bAck = PRT_ERR_NO_PAPER;
                                    retryCount = 0;
                                    // Keep the pending packets so restart() can resume; after the
                                    // last one there are none, and the buffer is emptied below.
                                    if(mPartialPacketIndex != 1) {
                                        btPrinting = false;
                                        return bAck;
                                    }
                                    break;
                                }
                            } else if (data[0] == BtConstants.NAK) {
                                Log.e(TAG,"NAK");
                                bAck = PRT_ERR_FAIL;
                                break;
                            }
                        }
                    }
                    else{
                        Log.e(TAG,"[ERR ] start() -> getOnePacket ret= "+retResponse);
                        bAck = PRT_ERR_FAIL;
                        break;
                    }
                }

                // Set back to 1 only after the last segment has gone out. A failed segment ends
                // the sending too, and its error is returned.
                if(mPartialPacketIndex == 1 || bAck != PRT_SUCCESS) {
                    break;
                }
            }
        }
        else{

            // Single-segment send: the whole buffer from the count byte at 0 up to
            // mPhysBuffNextIndex goes in one write request.
            SendPacket = new byte[mPhysBuffNextIndex+20];
            iTxSize = BtProtocol.makeInRequest(FN_PRN_WRITE_PCL, (byte)count, mPhysBuffNextIndex, mPhysBuff, SendPacket);

            mBtPort.Write(SendPacket, 0, iTxSize);

            while(true) {

                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

                if(!isOpened){
                    Log.e(TAG,"isOpened is false");
                    bAck = PRT_ERR_FAIL;
                    break;
                }

                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        Log.e(TAG,"no response");
                        btPrinting = false;
                        return PRT_ERR_NO_RESPONSE;
                    }
                    retryCount++;
                    if (retryCount == 1000) {
                        Log.e(TAG,"PRN_ERR_NO_RESPONSE");
                        btPrinting = false;
                        return PRT_ERR_NO_RESPONSE;
                    }
                }
                else if (retResponse > 0) {
                    intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if (intFuncTbl != FN_PRN_WRITE_PCL) {
                        if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                            Log.i(TAG, "key=" + data[0]);
                            if (data[0] == BtConstants.BTKEY_ENTER_CODE) {
                                bAck = PRT_ERR_ENTER_KEY;
                                break;
                            }
                        }
                    } else {
                        if (data[0] == BtConstants.ACK) {
                            status = BtUtils.byteArrayToIntLittleEndian(rValue);
                            if (status == PRT_STATUS_ALL_PAGE_PRINTING_FINISH) {
                                bAck = PRT_SUCCESS;
                                mTotalPy = 0;
                                break;
                            } else if (status == PRT_STATUS_NO_PAPER) {
                                Log.e(TAG, "No Paper");
                                bAck = PRT_ERR_NO_PAPER;
                                retryCount = 0;
                                break;
                            }
                        } else if (data[0] == BtConstants.NAK) {
                            Log.e(TAG,"NAK");
                            bAck = PRT_ERR_FAIL;
                            break;
                        }
                    }
                }
                else{
                    Log.e(TAG,"[ERR ] start() 55 -> getOnePacket ret= "+retResponse);
                    bAck = PRT_ERR_FAIL;
                    break;
                }
            }
        }
        // Reset to an empty buffer: the counter byte is at 0, data starts at 1, and there are no
        // splits.
        mHead = 0;
        mPhysBuff[0] = 0;
        btPrinting = false;
        mPhysBuffNextIndex =1;
        mPartialPacketIndex=1;
        mPartialPacketCount=0;

        // All ten boundaries are cleared, matching the size of the mTail array that open()
        // allocates.
        for(int i=0;i<10;i++)
            mTail[i]=0;

        return bAck;
    }

    /**
     * Sends FN_PRN_RESTART and waits like printRestart(), except that no paper returns at once.
     * Afterwards, if start() left segments unsent, it calls start() to send them from mHead and
     * returns that result; otherwise the restart status is returned. PRT_ERR_FAIL when closed.
     */
    public int restart(){

        if(isOpened == true)
        {
            int count=0,iTxSize=0;
            boolean bAck = false;
            byte[] SendPacket = new byte[20];
            byte[] data = new byte[100];
            int retResponse=0;
            int iPrnStatus = 1;
            int retryCount = 200;

            byte[] receivedBytes = new byte[4];
            byte[] funcTbl = new byte[4];
            byte[] rValue = new byte[4];

            iTxSize=0;
            data[0]=0;
            count=0;
            iTxSize = BtProtocol.makeInRequest(FN_PRN_RESTART, (byte)count, 0, data, SendPacket);

            mBtPort.Write(SendPacket, 0, iTxSize);
            while(true) {
                retResponse = BtProtocol.getOnePacket(mBtPort, funcTbl, rValue, receivedBytes, data, true);

                if (retResponse == 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    retryCount--;
                    if (retryCount == 0)
                        break;
                } else if (retResponse > 0) {
                    int intFuncTbl = BtUtils.byteArrayToIntLittleEndian(funcTbl);
                    if (intFuncTbl != FN_PRN_RESTART) {
                        if (intFuncTbl == BtConstants.FN_KEY_EVENT) {
                            Log.i(TAG, "key=" + data[0]);
                        }
                    } else {
                        if (data[0] == BtConstants.ACK) {
                            iPrnStatus = BtUtils.byteArrayToIntLittleEndian(rValue);

                            if (iPrnStatus == PRT_STATUS_ALL_PAGE_PRINTING_FINISH) {
                                iPrnStatus = PRT_SUCCESS;
                                break;
                            } else if (iPrnStatus == PRT_STATUS_NO_PAPER) {
                                Log.e(TAG, "No Paper");
                                iPrnStatus = PRT_ERR_NO_PAPER;
                                retryCount = 0;
                                return iPrnStatus;
                            }
                            else if (iPrnStatus == PRT_STATUS_NORMAL) {
                                retryCount = 2000;
                            }
                            else {
                                Log.e(TAG, "Invalid status " + iPrnStatus);
                            }
                        } else if (data[0] == BtConstants.NAK) {
                            iPrnStatus = PRT_ERR_FAIL;
                            break;
                        }
                    }
                } else {
                    Log.e(TAG, "[ERR ] restart() -> getOnePacket ret= " + retResponse);
                    break;
                }
            }

            // mPartialPacketIndex stays above 1 only after start() returned early on no paper with
            // segments left, so this resumes from the next unsent one.
            if(mPartialPacketIndex != 1)
                iPrnStatus = start();

            return iPrnStatus;
        }
        else{
            Log.i(TAG, "PrnDevice is not opened");
            return PRT_ERR_FAIL;
        }
    }

    /**
     * Public entry to printStatus().
     */
    public int status(){
        return printStatus();
    }

    /**
     * Maps a status code to a label; returns Error when closed or for codes it doesn't list, such
     * as the head-seek and one-page codes.
     */
    public String convertPrnStateToStr(int iPrnState) {
        String strPrnState = new String("Error");

        if(isOpened == false)
            return (strPrnState);

        if(iPrnState == PRT_STATUS_NORMAL){
            strPrnState = "No work";
        }
        else if(iPrnState == PRT_STATUS_TIMEOUT_ERROR) {
            strPrnState = "Timeout error";
        }
        else if(iPrnState == PRT_STATUS_NO_PAPER) {
            strPrnState = "No Paper";
        }
        else if(iPrnState == PRT_STATUS_ALL_PAGE_PRINTING_FINISH) {
            strPrnState = "Print is finished ";
        }
        else if(iPrnState == PRT_STATUS_PRINTING) {
            strPrnState = "Printing";
        }
        return strPrnState;
    }

    /**
     * Posts a message with arg1 = 1 and the prompt text as obj to handler, which must not be null,
     * and returns true.
     */
    public boolean statusDialog(Handler handler)
    {
        String strPopup = "Insert paper and hit enter key";
        Message msg = handler.obtainMessage();
        msg.arg1= 1;
        msg.obj = strPopup;
        handler.sendMessage(msg);

        return (true);

    }

    /**
     * Takes effect at the next start(), which compares the battery percentage against it.
     */
    public void setLimitBatteryPercent(int iPercent)
    {
        mLimitBattPercent = iPercent;
    }

    /**
     * The +1 matches the extra pixel each block adds to the running total beyond its height.
     */
    public int getLastStep()
    {
        return (mLastPrtStep + 1);
    }

    /**
     * Returns a copy of the queued bytes from the count byte at 0 up to mPhysBuffNextIndex, the
     * range a single-segment start() sends.
     */
    public byte[] dumpPrnBuffer()
    {
        byte[] buff = new byte[mPhysBuffNextIndex];
        System.arraycopy(mPhysBuff,0,buff,0,mPhysBuffNextIndex);
        return buff;
    }

    /**
     * Little-endian fields of the 14-byte BMP file header; unless the array is exactly 14 bytes
     * long every field stays 0.
     */
    public class BitmapFileHeader {

        short bfType;       // "BM"
        int bfSize;         // Size of file
        short bfReserved1;
        short bfReserved2;
        int bfOffset;       // Offset to actual bitmap data
        static final int BMP_FILE_HEADER_SIZE=14;

        public  BitmapFileHeader(byte[] fileHeader)
        {
            if(fileHeader.length == BMP_FILE_HEADER_SIZE)
            {
                // The bytes 'B' and 'M' read little-endian give 0x4d42, the value writeBuffer
                // checks.
                bfType = (short)((fileHeader[1] & 0xFF) << 8 | (fileHeader[0] & 0xFF));
                bfSize = ((fileHeader[5] & 0xFF) << 24 | ((fileHeader[4] & 0xFF) << 16 |
                        ((fileHeader[3] & 0xFF) << 8 | (fileHeader[2] & 0xFF))));
                bfReserved1 = (short)((fileHeader[7] & 0xFF) << 8 | (fileHeader[6] & 0xFF));
                bfReserved2 = (short)((fileHeader[9] & 0xFF) << 8 | (fileHeader[8] & 0xFF));
                bfOffset = ((fileHeader[13] & 0xFF) << 24 | ((fileHeader[12] & 0xFF) << 16 |
                        ((fileHeader[11] & 0xFF) << 8 | (fileHeader[10] & 0xFF))));

            }
        }
    }

    /**
     * Little-endian fields of the 40-byte BMP info header, read from fixed offsets 0 to 39, so the
     * array must hold at least 40 bytes.
     */
    public class BitmapInfoHeader {

        int biSize;           // Size of info header
        int biWidth;          // Width of image
        int biHeight;         // Height of image
        short biPlanes;        // Number of color planes
        short biBitCount;         // Number of bits per pixel
        int biCompression;    // Type of compression to use
        int biSizeImage;      // Size of image data
        int biXPelsPerMeter;  // X pixels per meter
        int biYPelsPerMeter;  // Y pixels per meter
        int biClrUsed;// Number of colors used
        int biClrImportant;   // Number of important colors

        static final int BMP_INFO_HEADER_SIZE=40;

        /**
         * Bit-depth values writeBuffer switches on; only BMP_1BIT_COLOR is queued.
         */
        static final int BMP_1BIT_COLOR=1;
        static final int BMP_16BIT_COLOR=16;
        static final int BMP_24BIT_COLOR=24;
        static final int BMP_32BIT_COLOR=32;

        public BitmapInfoHeader(byte[] infoHeader)
        {
            biSize = ((infoHeader[3] & 0xFF) << 24 | ((infoHeader[2] & 0xFF) << 16 |
                    ((infoHeader[1] & 0xFF) << 8 | (infoHeader[0] & 0xFF))));
            // The shifts assemble signed 32-bit values, so a negative width or height stays
            // negative and fails writeBuffer's size check.
            biWidth = ((infoHeader[7] & 0xFF) << 24 | ((infoHeader[6] & 0xFF) << 16 |
                    ((infoHeader[5] & 0xFF) << 8 | (infoHeader[4] & 0xFF))));
            biHeight = ((infoHeader[11] & 0xFF) << 24 | ((infoHeader[10] & 0xFF) << 16 |
                    ((infoHeader[9] & 0xFF) << 8 | (infoHeader[8] & 0xFF))));
            biPlanes = (short)((infoHeader[13] & 0xFF) << 8 | (infoHeader[12] & 0xFF));
            biBitCount = (short)((infoHeader[15] & 0xFF) << 8 | (infoHeader[14] & 0xFF));
            biCompression = ((infoHeader[19] & 0xFF) << 24 | ((infoHeader[18] & 0xFF) << 16 |
                    ((infoHeader[17] & 0xFF) << 8 | (infoHeader[16] & 0xFF))));
            biSizeImage = ((infoHeader[23] & 0xFF) << 24 | ((infoHeader[22] & 0xFF) << 16 |
                    ((infoHeader[21] & 0xFF) << 8 | (infoHeader[20] & 0xFF))));
            biXPelsPerMeter = ((infoHeader[27] & 0xFF) << 24 | ((infoHeader[26] & 0xFF) << 16 |
                    ((infoHeader[25] & 0xFF) << 8 | (infoHeader[24] & 0xFF))));
            biYPelsPerMeter = ((infoHeader[31] & 0xFF) << 24 | ((infoHeader[30] & 0xFF) << 16 |
                    ((infoHeader[29] & 0xFF) << 8 | (infoHeader[28] & 0xFF))));
            biClrUsed = ((infoHeader[35] & 0xFF) << 24 | ((infoHeader[34] & 0xFF) << 16 |
                    ((infoHeader[33] & 0xFF) << 8 | (infoHeader[32] & 0xFF))));
            biClrImportant = ((infoHeader[39] & 0xFF) << 24 | ((infoHeader[38] & 0xFF) << 16 |
                    ((infoHeader[37] & 0xFF) << 8 | (infoHeader[36] & 0xFF))));
        }
    }
}
