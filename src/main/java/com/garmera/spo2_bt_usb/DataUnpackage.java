/*
 * Decodes a byte stream of five-byte packets into SpO2, pulse rate, pulse wave and signal values.
 * Bytes pass one at a time through a five-byte sliding window, and whenever its sync bits match,
 * the window is decoded. The listener then gets onDataFull for in-range values, onProbeError for a
 * probe fault, or onNewData otherwise. The window persists across getNewWork calls, so a packet
 * split between two buffers still decodes, and the getters return the last decoded packet.
 */
package com.garmera.spo2_bt_usb;

public class DataUnpackage {
		
	private static final boolean SHOWLOG = false;
	private static final byte BIT_0 =(byte)0x01;
	private static final byte BIT_1 =(byte)0x02;
	private static final byte BIT_2 =(byte)0x04;
	private static final byte BIT_3 =(byte)0x08;
	private static final byte BIT_4 =(byte)0x10;
	private static final byte BIT_5 =(byte)0x20;
	private static final byte BIT_6 =(byte)0x40;

	private int nWorkLen;
	private byte[] myWorks;
	
	private byte b1;
	private byte b2;
	private byte b3;
	private byte b4;
	private byte b5;
	
	private int mSpo2;
	private int mRealPulseRate;
	private int mPulseWave;
	private int mPI;
	private int mSignal;
	
	private int mSearchTimeLong;
	private int mSpo2Low;
	private int mProbeError;
	private int mSearchPulse;
	
	//===============================
	
	public DataUnpackage(DataFullCallback mL){
		mListener = mL;
	}

	public void testSpo2Value(int value){
		// Halves the value, e.g. 196 gives 98; the next decoded packet overwrites it.
		mSpo2 = value >> 1;
	}

	/**
	 * Only the first len bytes of values are fed in, so len must not exceed the array length.
	 */
	public void getNewWork(byte[] values, int len){

		this.myWorks = values;
		nWorkLen = len;
		doNewWork();
	}

	private void doNewWork(){
		for(int i=0; i<nWorkLen; i++){
			addNewByte(myWorks[i]);
		}
	}

	public void addNewByte(byte newByte){
		// Shifts the window so b1 is the oldest byte and b5 the newest; starting from zeros, no
		// match can occur until five bytes have arrived, because b1 needs its top bit set.
		this.b1=this.b2;
		this.b2=this.b3;
		this.b3=this.b4;
		this.b4=this.b5;
		this.b5=newByte;
		
		if(checkSyncBit()){
			unPackage();
			if(checkDataUseful())
				notifyFullData();
			else{
				if(mProbeError == 1)
					notifyProbeError();
				else
					notifyNewData();
			}
		}
	}

	private boolean checkDataUseful(){

		// All status flags must be clear and every value within the bounds from Utils; a failure
		// still delivers onNewData unless the probe error flag is set.
		if(mSearchTimeLong == 0 && 
				mProbeError == 0 &&
				mSearchPulse == 0 &&
				mPulseWave >= 0 &&
				mPulseWave <= 100 &&
				mRealPulseRate >= Utils.DATA_PR_MIN &&
				mRealPulseRate <= Utils.DATA_PR_MAX &&
				mSpo2 >= Utils.DATA_SPO2_MIN &&
				mSpo2 <= Utils.DATA_SPO2_MAX &&
				mPI >= Utils.DATA_PI_MIN &&
				mPI <= Utils.DATA_PI_MAX){
			return true;
		}
		else{
			return false;
		}
	}

	private void unPackage(){
		final byte BIT_HEAD_4 = (byte)0x0F;//0000 1111
		final byte BIT_HEAD_7 = (byte)0x7F;//0111 1111
		mSignal = (b1 & BIT_HEAD_4);

		mSearchTimeLong = (b1&BIT_4)==BIT_4?1:0;
		mSpo2Low = (b1&BIT_5)==BIT_5?1:0;
		mPulseWave = (b2 & BIT_HEAD_7);
		mPI = b3 & BIT_HEAD_4;
		mProbeError = (b3&BIT_4)==BIT_4?1:0;
		mSearchPulse = (b3&BIT_5)==BIT_5?1:0;
		// bit 6 of b3 is the high bit of the pulse rate
		mRealPulseRate = getUnsignedByte((byte)(((b3&BIT_6) << 1) | b4));
		mSpo2=b5 & BIT_HEAD_7;
	}

	public int getUnsignedByte (byte data){   
		return (data & 0xFF);   
	}


	public int getSpo2(){
		return mSpo2;
	}
	public int getPulseRate(){
		return mRealPulseRate;
	}
	public int getPulseWave(){
		return mPulseWave;
	}
	/**
	 * Converts the four-bit signal code through the table below, not the mPI field.
	 */
	public float getPI(){
		return getValueSI2PI(mSignal);
	}

	private float getValueSI2PI(int si){
		float value = 0;
		// For example signal 3 gives 0.7, and codes 9 to 15 give 0.
		switch(si){

		case 0:value = 0.1f;
		break;
		case 1:value = 0.2f;
		break;
		case 2:value = 0.4f;
		break;
		case 3:value = 0.7f;
		break;
		case 4:value = 1.4f;
		break;
		case 5:value = 2.7f;
		break;
		case 6:value = 5.3f;
		break;
		case 7:value = 10.3f;
		break;
		case 8:value = 20f;
		break;
		default:break;

		}
		return value;
	}
	public int getSignal(){
		return mSignal;
	}

	//================Interface===========================
	public DataFullCallback mListener;

	public interface DataFullCallback {    
		void onSearchTimeLong();
		void onSearchPulse();
		void onSpo2Low();     
		void onProbeError();
		void onNewData(); 
		void onDataFull();
	}

	private void notifyNewData(){
		if(mListener != null){

			// callback
			mListener.onNewData();
		}
	}
	
	private void notifyFullData(){
		if(mListener != null){

			// callback
			mListener.onDataFull();
		}
	}

	private void notifyProbeError(){
        if(mListener != null){

			// callback
			mListener.onProbeError();
		}
    }
	//======================================================

	private boolean checkSyncBit(){

		//同步位，一个B1第7位和一个头字节B5第7位总共有两个同步位，用于指示数据包的起始位置。两个同步位必须具备正确的规定值，
		//即第一个必须等于1，第二个必须等于0，同步位后的字节必须采用高位为0的16进制字节。
		if((b1 & 0x80) == 0x80){
			if((b2 & 0x80) != 0x80){
				if((b3 & 0x80) != 0x80){
					if((b4 & 0x80) != 0x80){
						// Only b1 may have its top bit set, so in well-formed data a match occurs
						// once per five bytes.
						if((b5 & 0x80) != 0x80){
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "mSpo2="+mSpo2+",mRealPulseRate="+mRealPulseRate+",mPulseWave="+mPulseWave+",mPI="+mPI+",mSignal="+mSignal+",mSearchTimeLong="+mSearchTimeLong+",mSpo2Low="+mSpo2Low+",mProbeError="+mProbeError+",mSearchPulse="+mSearchPulse;
	}
}
