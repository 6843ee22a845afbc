/*
 * Keeps one shared holder for the main activity and a list of NoticeEntities in which each
 * noticeId appears once. getInstance creates the holder on the first call and returns that same
 * object after that.
 */
package asia.idoo.entity;

import asia.idoo.warningme.SlidingMainActivity;

import java.util.ArrayList;
import java.util.List;

public class ResourceEntities {
	private static ResourceEntities instance = null;
	SlidingMainActivity appActivity;
	List<NoticeEntities> noticeEntities = new ArrayList<NoticeEntities>();

	protected ResourceEntities() {
	}

	public static ResourceEntities getInstance() {
		if (instance == null) {
			instance = new ResourceEntities();
		}
		return instance;
	}

	public SlidingMainActivity getAppActivity() {
		return appActivity;
	}

	public void setAppActivity(SlidingMainActivity appActivity) {
		this.appActivity = appActivity;
	}

	public List<NoticeEntities> getNoticeEntities() {
		return noticeEntities;
	}

	public void setNoticeEntities(List<NoticeEntities> noticeEntities) {
		this.noticeEntities = noticeEntities;
	}

	/**
	 * Scans the whole list comparing ids with equals and appends only when none matches, so a
	 * later duplicate is dropped and the first copy stays.
	 */
	public void addNoticeEnity(NoticeEntities pEntity) {
		boolean flagExit = false;
		for (NoticeEntities entity : getNoticeEntities()) {
			if (entity.getNoticeId().equals(pEntity.getNoticeId())) {
				flagExit = true;
				break;
			}
		}
		if (!flagExit) {
			getNoticeEntities().add(pEntity);
		}
	}

	public void clearNoticeEntity() {
		noticeEntities.clear();
	}

}
