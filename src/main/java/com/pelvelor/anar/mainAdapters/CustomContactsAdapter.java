/*
 * Lists one contact's details. A header with the name and picture comes first, then, when present,
 * a phone section header with the numbers, and then an email section header with the emails.
 * getCount, isEnabled, getItemViewType and getView each work out the row offsets from the sizes of
 * the two lists, so they must stay in step. The header uses a network image when the URI starts
 * with "http" and a local image otherwise. The header and section-header rows are disabled, which
 * leaves only number and email rows selectable.
 */
package com.pelvelor.anar.mainAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.pelvelor.anar.AnarController;
import com.pelvelor.anar.PhotoManager;
import com.pelvelor.anar.R;

import java.util.ArrayList;

public class CustomContactsAdapter extends BaseAdapter {

	private LayoutInflater mInflater = null;
	private String contactName;
	
	private ImageLoader imageLoader;
	
	private ArrayList<String> contactEmail = new ArrayList<String>();
	private ArrayList<String> contactNum = new ArrayList<String>();
	/**
	 * A null URI, or one not starting with "http", selects the local header layout; an "http"
	 * prefix selects the network one.
	 */
	private Uri imageuri;
	


	public CustomContactsAdapter(Context context, ArrayList<String> email,
			ArrayList<String> number, Uri imageUri, String contactName) {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.contactEmail = email;
		this.contactNum = number;
		this.imageuri = imageUri;
		this.contactName = contactName;
		
		imageLoader = AnarController.getInstance().getImageLoader();
	}

	@Override
	public int getCount() {
		int countNum = contactNum.size();
		int countEmail = contactEmail.size();
		// Here rowSupply counts the non-item rows: the header plus one section header per
		// non-empty list. For example, 2 numbers and 1 email give 2 + 1 + 3 = 6 rows, and two
		// empty lists leave only the header.
		int rowSupply = 0;

		if (countEmail > 0 && countNum > 0) {
			rowSupply = 3;
		}

		else if (countEmail > 0 && countNum == 0) {
			rowSupply = 2;
		}

		else if (countNum > 0 && countEmail == 0) {
			rowSupply = 2;
		}

		else if (countNum == 0 && countEmail == 0) {
			rowSupply = 1;
		}

		return contactEmail.size() + contactNum.size() + rowSupply;
	}

	


	@Override
	public boolean isEnabled(int position) {
		
		boolean enabled = false;
		
		int countNum = contactNum.size() ;
		int countEmail = contactEmail.size() ;
		// Here rowSupply is the position of the first number row and not a row count. It is 2
		// (after the header and the phone header) whenever there are numbers, and 1 with emails
		// only. In that case the number range is empty, so position 1 falls through to the email
		// header. The same values appear in getItemViewType.
		int rowSupply = 0;

		if (countEmail > 0 && countNum > 0) {
			rowSupply = 2;
		} else if (countEmail > 0 && countNum == 0) {
			rowSupply = 1;
		} else if (countNum > 0 && countEmail == 0) {
			rowSupply = 2;
		} else if (countNum == 0 && countEmail == 0) {
			rowSupply = 2;
		}
		
		// The contact header and the phone section header are not selectable.
		if ((position == 0) || (position == 1 && countNum > 0))
			enabled = false;
		
		
		else if (position >= rowSupply && position < contactNum.size() + rowSupply)
			enabled = true;
		
		else if (countEmail > 0 & position == contactNum.size() + rowSupply)
			enabled = false;
		
		else enabled = true;
		
		return enabled;
	}
	
	@Override
	public Object getItem(int position) {
		// Rows expose no item object, so a row is identified by its position alone.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder holder;

		// Content is set here at inflation; the else branch rebinds the number and email text of a
		// recycled view.
		if (convertView == null) {
			
			
			switch (this.getItemViewType(position)) {
				case 0:
					
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.contactdetailheader, parent, false);
					holder.selected_contact_pic = (ImageView) convertView.findViewById(R.id.selected_contact_pic); 
					holder.contactName = (TextView)convertView.findViewById(R.id.contactName);
					holder.contactName.setText(contactName);
					
					
					if (imageuri == null)
						holder.selected_contact_pic.setImageResource(R.drawable.no_pic);
					else
					    holder.selected_contact_pic.setImageURI(imageuri);
					
					convertView.setTag(holder);
					
					 PhotoManager photoManager = new PhotoManager();
				     try
				     {
				     // Reads back the bitmap decoded by setImageURI and replaces it with
				     // photoManager.completeCrop(bitmap, 110). A null drawable or bitmap lands in
				     // the NullPointerException branch, which shows no_pic.
				     Bitmap bitmap = ((BitmapDrawable) holder.selected_contact_pic.getDrawable()).getBitmap();
				     
					 Bitmap bmap_t = photoManager.completeCrop(bitmap,110);
					 holder.selected_contact_pic.setImageBitmap(bmap_t);
					 
				     }
				     catch(NullPointerException a)
				     {
				          holder.selected_contact_pic.setImageResource(R.drawable.no_pic);
				     }
					break;
				     
				case 1:
					
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.phoneview, parent, false);
					convertView.setTag(holder);
					
					break;
					
				case 2:
					
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.contact_list_row_detail, parent, false);
					holder.textContactDetail = (TextView) convertView.findViewById(R.id.textContactDetail);
					// Numbers start at position 2, after the header and the phone section header.
					holder.textContactDetail.setText(contactNum.get(position - 2).toString());
					convertView.setTag(holder);
					
					break;
					
				case 3:
					
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.emailview, parent, false);
					convertView.setTag(holder);
					
					break;
				case 4:
					
					// rows before the first email: header, phone section and email section headers
					int rowSupply;
					// For example, 2 numbers and 1 email put email 0 at position 5 - 3 - 2 = 0;
					// with emails only, position 2 - 2 - 0 gives email 0.
					if (contactEmail.size() > 0 && contactNum.size() > 0)
						rowSupply = 3;
					else rowSupply = 2;
					
					holder = new ViewHolder();
					convertView = mInflater.inflate(R.layout.contact_list_row_detail, parent, false);
					holder.textContactDetail = (TextView) convertView.findViewById(R.id.textContactDetail);
					holder.textContactDetail.setText(contactEmail.get(position - rowSupply - contactNum.size()).toString());
					convertView.setTag(holder);
					
					break;
				case 5:
					 holder = new ViewHolder();
					 convertView = mInflater.inflate(R.layout.contactdetailheadervolley, parent, false);
					 holder.selected_contact_urlpic = (NetworkImageView) convertView.findViewById(R.id.selected_contact_pic);
					 holder.selected_contact_urlpic.setDefaultImageResId(R.drawable.no_pic);
					 holder.selected_contact_urlpic.setErrorImageResId(R.drawable.no_pic);	
					 holder.contactName = (TextView)convertView.findViewById(R.id.contactName);
					 holder.contactName.setText(contactName);
					
					
					     try {
					    	 
					    	 // imageLoader fetches the URL, and the default and error images make
					    	 // no_pic show while loading or after a failure.
					    	 holder.selected_contact_urlpic.setImageUrl(imageuri.toString(), imageLoader);
					    	 
					     } catch (NullPointerException e) {
					    		 holder.selected_contact_urlpic.setImageResource(R.drawable.no_pic);
					     }
					    
					
					convertView.setTag(holder);
					
					break;
			}
		}

		else {

			holder = (ViewHolder) convertView.getTag();
			switch (this.getItemViewType(position)) {
				case 2:
					holder.textContactDetail.setText(contactNum.get(position - 2).toString());
					break;
				case 4:
					int rowSupply = (contactEmail.size() > 0 && contactNum.size() > 0) ? 3 : 2;
					holder.textContactDetail.setText(contactEmail.get(position - rowSupply - contactNum.size()).toString());
					break;
			}
		}

		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		
		int viewType = 0;
		
		int countNum = contactNum.size();
		int countEmail = contactEmail.size();
		int rowSupply = 0;
		
		if (countEmail > 0 && countNum > 0) {
			rowSupply = 2;
		} else if (countEmail > 0 && countNum == 0) {
			rowSupply = 1;
		} else if (countNum > 0 && countEmail == 0) {
			rowSupply = 2;
		} else if (countNum == 0 && countEmail == 0) {
			rowSupply = 2;
		}

		if (position == 0)
		{
			//if profile pic is from local
			if (imageuri == null)
				viewType = 0;
			
			//if profile pic is from web
			else {
				
				// Only the "http" prefix is tested, so "https" URIs take type 5 as well.
				if (imageuri.toString().startsWith("http"))
					viewType = 5;
				
				else viewType = 0;
			}
		}

		else if (position == 1 && countNum > 0)
			viewType = 1;

		else if (position >= rowSupply && position < contactNum.size() + rowSupply)
			viewType = 2;

		else if (countEmail > 0 & position == contactNum.size() + rowSupply)
			viewType = 3;

		else
			viewType = 4;

		return viewType;
	}

	@Override
	public int getViewTypeCount() {
		// Covers types 0 to 5, including both header variants, so that recycled views always match
		// the type being requested.
		return 6;
	}

	static class ViewHolder {
		TextView textContactDetail;
		TextView contactName;
		ImageView profPic;
		ImageView selected_contact_pic;
		ProgressBar progressBar;
		ImageView retry;
		
		NetworkImageView selected_contact_urlpic;
		
	}

}
