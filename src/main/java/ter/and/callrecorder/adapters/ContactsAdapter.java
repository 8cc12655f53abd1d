/*
 * Supplies rows of contacts to a list view, filling the list_view_ignore_contact layout with each
 * Contact's photo, name and phone. It keeps the caller's list itself, and its add and remove
 * methods change that list and call notifyDataSetChanged. Each time a row is drawn, getView opens
 * the contact's image URI through the stored Context's ContentResolver and decodes it into a
 * bitmap, falling back to the default avatar when that yields nothing. Rows are recycled through a
 * ViewHolder kept in the view's tag.
 */
package ter.and.callrecorder.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import ter.and.callrecorder.R;
import ter.and.callrecorder.utils.Contact;

public class ContactsAdapter extends BaseAdapter{
	
	private LayoutInflater layoutInflater;
	private Context context;
	private ArrayList<Contact> listData;

	public ContactsAdapter(Context context, ArrayList<Contact> listData) {
		this.context = context;
		this.listData = listData;
		layoutInflater = LayoutInflater.from(context);
	}
	
	public void addContactToList(Contact c){
		listData.add(c);
		notifyDataSetChanged();
	}
	
	/**
	 * Removes by index, not by object, so position must be in 0..size-1 or the list throws
	 * IndexOutOfBoundsException.
	 */
	public void removeContact(int position){
		listData.remove(position);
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

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	static class ViewHolder {
		ImageView contactImage;
		TextView contactName;
		TextView contactPhone;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.list_view_ignore_contact, null);
			holder = new ViewHolder();
			holder.contactImage = (ImageView) convertView.findViewById(R.id.imageViewContactImage);
			holder.contactName = (TextView) convertView.findViewById(R.id.textViewContactName);
			holder.contactPhone = (TextView) convertView.findViewById(R.id.textViewContactPhone);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		Contact contact = listData.get(position);
		Uri uri = Uri.parse(contact.getImage());
		InputStream input = null;
		Bitmap bm = null;
		
		// A missing file is only logged; bm stays null and the row gets the avatar. decodeStream
		// also returns null when the data cannot be decoded as an image.
		try {
			input = context.getContentResolver().openInputStream(uri);
			bm = BitmapFactory.decodeStream(input);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
		    if (input != null) {
		        try {
		            input.close();
		        } catch (IOException e) {
		            e.printStackTrace();
		        }                       
		    }
		}		
		if(bm == null){
	      	holder.contactImage.setImageResource(R.drawable.btn_avatar);
	    }else{
	    	holder.contactImage.setImageBitmap(bm);
	    }
	    holder.contactName.setText(contact.getName());
	    holder.contactPhone.setText(contact.getPhone());
		
		return convertView;
	}

}
