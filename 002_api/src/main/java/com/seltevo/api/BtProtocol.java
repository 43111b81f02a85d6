package com.seltevo.api;

import com.seltevo.api.common.BtCountArray;

public class BtProtocol {
    static final String TAG = "BtProtocol";

    // ERROR/SUCCESS CODE
    public static final int BTPROTOCOL_DEFAULT_TIMEOUT = 1000;
    public static final int BTPROTOCOL_ERR_READ = -9;
    public static final int BTPROTOCOL_ERR_LRC = -8;
    public static final int BTPROTOCOL_ERR_PACKET = -7;
    public static final int BTPROTOCOL_ERR_PARITY = -6;
    public static final int BTPROTOCOL_ERR_BUF_OVERRUN = -5;
    public static final int BTPROTOCOL_ERR_OVERRUN = -4;
    public static final int BTPROTOCOL_ERR_TIMEOUT = -3;
    public static final int BTPROTOCOL_INVALID_ARG = -2;
    public static final int BTPROTOCOL_ERR = -1;
    public static final int BTPROTOCOL_SUCEESS = 0;
    public static final int BTPROTOCOL_GOT_ONEMORE_DATA = 1;

    private static final int MAX_Size = 60000;


    /**
     * 지정된 데이터로 패킷을 만들어 주는 함수
     *
     * @param func: 전송할 명령의 ID
     * @param argCount: 전송할 데이터의 개수
     * @param count: 전송할 데이터의 길이
     * @param data: 명령 데이터
     * @param dst: 패킷을 전송할 버퍼
     * @return 생성된 패킷의 길이
     */
    static native int makeInRequest(int func, byte argCount, int count, byte[] data, byte[] dst);

    static native int makeInRequest2(int func, byte argCount, BtCountArray[] btCountArray,
            byte[] dst);

    /*리턴값은 LRC 값*/
    public static byte checkLRC(byte[] packet, int size) {
        byte lrc = 0;

        for (int i = 0; i < size - 2; i++) {
            lrc ^= packet[i + 1];
        }

        return lrc;
    }

    /**
     * Same as the two-argument version, but the packet starts at base inside a larger buffer.
     */
    public static byte checkLRC(byte[] packet, int base, int size) {
        byte lrc = 0;

        for (int i = 0; i < size - 2; i++) {
            lrc ^= packet[base + i + 1];
        }

        return lrc;
    }

    /*
    0 : 아직 데이터를 수신하지 못한 경우
    < 0 : 명령수행에 실패한 경우 (Error)
    > 0 : 명령수행이 성공한 경우
    */
    /*
    입력
    FuncTbl: 전송할 명령값이 들어가있는 버퍼
    DataTbl: 수신한 데이터를 담을 버퍼
    flagKeyEvent: 키 이벤트를 받을 것 인가의 여부
    출력
    RetValArray: 리턴 값이 들어갈 버퍼
    SizeArray: 응답 메시지의 사이즈가 들어갈 버퍼
    */
    static native int getOnePacket(byte[] FuncTbl, byte[] RetValArray, byte[] SizeArray,
            byte[] DataTbl, boolean flagKeyEvent);

    static native int getOnePacketEx(byte[] FuncTbl, byte[] RetValArray, byte[] SizeArray,
            byte[] DataTbl, boolean flagKeyEvent, int Timeout);


    /**
     * pPort is not used. The native reader decides where the bytes come from.
     */
    static int getOnePacket(BtPort pPort, byte[] FuncTbl, byte[] RetValArray, byte[] SizeArray,
            byte[] DataTbl, boolean flagKeyEvent) {
        return getOnePacket(FuncTbl, RetValArray, SizeArray, DataTbl, flagKeyEvent);
    }

    static int getOnePacketEx(BtPort pPort, byte[] FuncTbl, byte[] RetValArray, byte[] SizeArray,
            byte[] DataTbl, boolean flagKeyEvent, int Timeout) {

        return getOnePacketEx(FuncTbl, RetValArray, SizeArray, DataTbl, flagKeyEvent, Timeout);
    }

    static int makeInRequest(int Func, byte ArgCount, BtCountArray[] pSrc, byte[] Dst) {
        return makeInRequest2(Func, ArgCount, pSrc, Dst);
    }

    /**
     * Frame layout is 15, then the little-endian function code (4 bytes), then the payload, then
     * 14, then the LRC. The total is Size + 7; for example, Size 3 gives 10. Dst must hold at
     * least that many bytes.
     */
    static int makeInRequestCont(int Func, byte[] pSrc, int Size, byte[] Dst) {
        int nIndex = 0, nBcc = 0;

        Dst[nIndex++] = 15;
        byte[] pByte = BtUtils.intToByteArrayLittleEndian(Func);
        System.arraycopy(pByte, 0, Dst, nIndex, 4);
        nIndex += 4;
        System.arraycopy(pSrc, 0, Dst, nIndex, Size);
        nIndex += Size;
        Dst[nIndex++] = 14;

        // LRC over everything after the start byte, end byte included.
        int nCalcBcc = nIndex - 1;
        int LRC = 0;
        // XORs Dst[1] through the end byte. This is the same range checkLRC covers for a frame of
        // this full length.
        for (nBcc = 0; nBcc < nCalcBcc; nBcc++) {
            LRC ^= Dst[nBcc + 1];
        }
        Dst[nIndex++] = (byte) LRC; // BCC

        return nIndex;
    }


}
