/*
 * Holds one news record; HealthcareFragment copies each server record into it, and getTitle reads
 * the field spelled Tiltle.
 */
package cn.calvalia.bean;

/**
 * 健康资讯: 字段名与服务器记录的键相同(见RequestResult.Data)，Gson可直接填充
 */
public class HealthNews {

	public int NID;
	public String Tiltle;
	public String ImgUrl;
	public String Remarks;
	public int BrowerCount;

	public String getTitle() {
		return Tiltle;
	}

	public String getImgUrl() {
		return ImgUrl;
	}

	public String getRemarks() {
		return Remarks;
	}

	public int getBrowerCount() {
		return BrowerCount;
	}
}
