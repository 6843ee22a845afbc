/*
 * Holds one notice as eight fields and renders them as JSON text in toString; the fields match
 * those of NoticeEntities one for one. ListNoticeFragment builds these objects from the items of
 * the server's notices array, saves them through DaoNotices and reads them back for its list. A
 * click on a list item passes noticeId to the map fragment.
 */
package asia.idoo.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * noticeId : id 
 * noticeCateCode: Phân loại
 * noticeName: tên thông báo
 * noticeTime: time
 * noticeLat 
 * noticeLng
 * noticeAddress
 * noticeSum
 */
public class NoticeEntity {
	private String noticeId;
	private String noticeCateCode;
	private String noticeName;
	private String noticeTime;
	private double noticeLat;
	private double noticeLng;
	private String noticeAddress;
	private int noticeSum;

	/**
	 * Stores every argument as given without checks, so null strings and any latitude or longitude
	 * value are accepted.
	 */
	public NoticeEntity(String noticeId, String noticeCateCode, String noticeName, String noticeTime,
			double noticeLat, double noticeLng, String noticeAddress, int noticeSum) {
		super();
		this.noticeId = noticeId;
		this.noticeCateCode = noticeCateCode;
		this.noticeName = noticeName;
		this.noticeTime = noticeTime;
		this.noticeLat = noticeLat;
		this.noticeLng = noticeLng;
		this.noticeAddress = noticeAddress;
		this.noticeSum = noticeSum;
	}
	
	/**
	 * Hàm return ra suất ra json
	 */
	@Override
	public String toString() {
		// Keys repeat the field names. A null String value leaves its key out, because org.json's
		// put removes the key when the value is null.
		JSONObject json = new JSONObject();
		try {
			json.put("noticeId", noticeId);
			json.put("noticeCateCode", noticeCateCode);
			json.put("noticeName", noticeName);
			json.put("noticeTime", noticeTime);
			json.put("noticeLat", noticeLat);
			json.put("noticeLng", noticeLng);
			json.put("noticeAddress", noticeAddress);
			json.put("noticeSum", noticeSum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	public String getNoticeId() {
		return noticeId;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public String getNoticeCateCode() {
		return noticeCateCode;
	}

	public void setNoticeCateCode(String noticeCateCode) {
		this.noticeCateCode = noticeCateCode;
	}

	public String getNoticeName() {
		return noticeName;
	}

	public void setNoticeName(String noticeName) {
		this.noticeName = noticeName;
	}

	public String getNoticeTime() {
		return noticeTime;
	}

	public void setNoticeTime(String noticeTime) {
		this.noticeTime = noticeTime;
	}

	public double getNoticeLat() {
		return noticeLat;
	}

	public void setNoticeLat(double noticeLat) {
		this.noticeLat = noticeLat;
	}

	public double getNoticeLng() {
		return noticeLng;
	}

	public void setNoticeLng(double noticeLng) {
		this.noticeLng = noticeLng;
	}

	public String getNoticeAddress() {
		return noticeAddress;
	}

	public void setNoticeAddress(String noticeAddress) {
		this.noticeAddress = noticeAddress;
	}

	public int getNoticeSum() {
		return noticeSum;
	}

	public void setNoticeSum(int noticeSum) {
		this.noticeSum = noticeSum;
	}

}
