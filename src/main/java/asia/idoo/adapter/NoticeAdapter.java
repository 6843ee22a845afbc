/*
 * Fills list rows for notices: getView inflates or reuses a row, then sets the title, address and
 * time from the NoticeEntity at that position. It also colours a marker view and picks an icon
 * from the notice's category code. getItem reads the list kept at construction and returns null
 * for a position outside it. getView calls getItem again for each field it fills.
 */
package asia.idoo.adapter;

import static asia.idoo.constants.AppSettings.CTG_CA;
import static asia.idoo.constants.AppSettings.CTG_KX;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import asia.idoo.entity.NoticeEntity;
import asia.idoo.utils.HelperUtils;
import asia.idoo.warningme.R;

import java.util.List;

public class NoticeAdapter extends ArrayAdapter<NoticeEntity> {
	/**
	 * Same list reference handed to the superclass, so getItem here and the base adapter work on
	 * the same items.
	 */
	List<NoticeEntity> noticeEntities;

	public NoticeAdapter(Context context, List<NoticeEntity> objects) {
		// Resource id 0 is passed because getView inflates its own row layout instead of using a
		// default view.
		super(context, 0, objects);
		noticeEntities = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The list may hand back an old row for reuse; every field below is overwritten on each
		// call so no values are left over from an earlier notice.
		if (convertView == null)
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_row_notice, null);

		TextView txtNoticeTitle = (TextView) convertView.findViewById(R.id.notice_title);
		// Title joins the name and the notice sum in parentheses.
		txtNoticeTitle.setText(this.getItem(position).getNoticeName() + "("+ this.getItem(position).getNoticeSum() +" người cảnh báo)");

		TextView txtAddress = (TextView) convertView.findViewById(R.id.address);
		txtAddress.setText(this.getItem(position).getNoticeAddress());

		TextView txtTime = (TextView) convertView.findViewById(R.id.noticeInfoWinTime);
		txtTime.setText(HelperUtils.getHourMinString(this.getItem(position).getNoticeTime()));

		View viewType = convertView.findViewById(R.id.notice_type);
		
		ImageView imgNotice = (ImageView) convertView.findViewById(R.id.notice_icon);
		
		// CTG_CA gets the police colour and icon, and CTG_KX gets the jam style. Every other code,
		// CTG_TN included, falls through to the accident style.
		if (this.getItem(position).getNoticeCateCode().equals(CTG_CA)) {
			viewType.setBackgroundColor(getContext().getResources().getColor(R.color.notice_police));
			
			imgNotice.setImageResource(R.drawable.btn_police);
		} else if (this.getItem(position).getNoticeCateCode().equals(CTG_KX)){
			viewType.setBackgroundColor(getContext().getResources().getColor(R.color.notice_jam));
			
			imgNotice.setImageResource(R.drawable.btn_jam);
		} else {
			viewType.setBackgroundColor(getContext().getResources().getColor(R.color.notice_accident));
			
			imgNotice.setImageResource(R.drawable.btn_accident);
		}
		viewType.invalidate();
		return convertView;
	}

	@Override
	public NoticeEntity getItem(int position) {
		NoticeEntity entity = null;
		if (noticeEntities != null) {
			try {
				entity = noticeEntities.get(position);
			} catch (IndexOutOfBoundsException e) {
			}
		}
		return entity;
	}

}
