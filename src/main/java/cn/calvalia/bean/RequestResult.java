/*
 * Holds a server response: a result string plus a list of Data records, one flat record type with
 * fields for users, devices, news items, app versions and messages.
 */
package cn.calvalia.bean;

import java.util.List;

public class RequestResult {

	public String result;
	public List<Data> data;

	/**
	 * A non-static inner class, so each instance belongs to an enclosing RequestResult.
	 */
	public class Data {
		public int UID;
		public int DID;
		public String ErrorText;
		public String MacID;
		public String UserName;
		public String NickName;

		public String Phone;
		public String DeviceType;
		public String DeviceModel;
		public String HeadPhotos;
		public int Sex;
		public int Height;
		public int Age;
		public int Weight;
		public int NID;
		public String Tiltle;
		public String ImgUrl;
		public String Remarks;
		public int BrowerCount;
		public String DeviceName;

		public int PID;
		public String PName;
		public long Time;

		public int VID;
		public float AndroidVNum;
		public int IOSVNum;

		public String msg;
	}

}
