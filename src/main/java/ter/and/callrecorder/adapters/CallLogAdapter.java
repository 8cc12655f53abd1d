/*
 * Supplies rows of recorded calls to a list view, binding each RecordingCall's image, name and
 * date into the list_view_call_log layout. The adapter keeps the very list it is given rather than
 * a copy, so the add, remove and replace methods change the caller's list too, and each one calls
 * notifyDataSetChanged so the view redraws. getView reuses recycled rows through a ViewHolder
 * stored in the row's tag, so the findViewById lookups run only when a row is first inflated.
 */
package ter.and.callrecorder.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import ter.and.callrecorder.R;
import ter.and.callrecorder.utils.RecordingCall;

public class CallLogAdapter extends BaseAdapter{
	
	private LayoutInflater layoutInflater;
	private ArrayList<RecordingCall> listData;

	public CallLogAdapter(Context context, ArrayList<RecordingCall> listData) {
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void addObject(RecordingCall call){
		listData.add(call);
		notifyDataSetChanged();
	}
	
	public void removeObject(RecordingCall call){
		listData.remove(call);
		notifyDataSetChanged();
	}
	
	public void removeAll(){
		listData.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	/**
	 * Ids are just positions, so a row's id shifts when an earlier item is removed.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Clears first and then copies, so passing the adapter's own list would leave it empty.
	 */
	public void addAll(ArrayList<RecordingCall> favorites) {
		listData.clear();
		listData.addAll(favorites);
	    notifyDataSetChanged();
	}
	
	static class ViewHolder {
		ImageView contactImage;
		TextView recordingName;
		TextView recordingDate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_view_call_log, null);
			holder = new ViewHolder();
			holder.contactImage = (ImageView) convertView.findViewById(R.id.imageViewContactImage);
			holder.recordingName = (TextView) convertView.findViewById(R.id.textViewRecordingName);
			holder.recordingDate = (TextView) convertView.findViewById(R.id.textViewRecordingDate);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		RecordingCall record = listData.get(position);
	    // An empty image string shows the default avatar without trying to load anything.
	    if(record.getImage().equalsIgnoreCase("")){
	      	holder.contactImage.setImageResource(R.drawable.btn_avatar);
	    }else{
	      	holder.contactImage.setImageURI(Uri.parse(record.getImage()));
	    	// If loading the URI gave no drawable, the avatar is used instead.
	    	if(holder.contactImage.getDrawable() == null){
	    		holder.contactImage.setImageResource(R.drawable.btn_avatar);
	    	}
	    }
	    holder.recordingName.setText(record.getName());
	    holder.recordingDate.setText(record.getDate());
		
		return convertView;
	}
}
