/*
 * A settings panel that lets the user review and delete the gestures bound to each command. A
 * spinner lists one CmdItemAdapter per command; choosing one stores it in cmdItem and installs it
 * as the grid's adapter, so the grid cells, the selection toggles and the delete action all work
 * on that single adapter's list. onFinishInflate must run after the layout's children exist,
 * because it finds the spinner, button and grid by id.
 */
package com.cyvevo.bookviewer;

import android.content.Context;
import android.gesture.Gesture;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.cyvevo.books.Log;

import java.util.ArrayList;

public class GesturesView extends LinearLayout
{
	/**
	 * Создает новый экземпляр класса GesturesView  
	 */
	public GesturesView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Создает новый экземпляр класса GesturesView  
	 */
	public GesturesView(Context context)
	{
		super(context);
	}

	/** Финальная установка */
	@Override
	protected void onFinishInflate()
	{
		setLongClickable(false);
		
		ReaderGestures gestures = ReaderGestures.getInstance(getContext());
		// Without a gestures instance no adapter or listener is attached, so the panel stays
		// inert.
		if (gestures == null) return;
		
		ArrayAdapter<CmdItemAdapter> sa = new ArrayAdapter<CmdItemAdapter>(getContext(),
				android.R.layout.simple_spinner_item);
		sa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for (final Cmd c: Cmd.VALUES)
			sa.add(new CmdItemAdapter(c, gestures.getGestures(c)));
		
		Spinner sp = (Spinner) findViewById(R.id.gedt_commands);
		sp.setAdapter(sa);
		sp.setSelection(-1);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				// Each spinner item is itself a grid adapter, so selecting a command swaps the
				// grid's whole contents.
				CmdItemAdapter ci = (CmdItemAdapter) parent.getAdapter().getItem(position);
				selectCmdItem(ci);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				selectCmdItem(null);
			}
		});
		
		Button btn = (Button) findViewById(R.id.btn_delete_gestures);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { deleteSelectedGestures(); }
		});
		
		GridView lst = (GridView) findViewById(R.id.gedt_gestures_list);
		lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
			{
				GestureItem gi = (GestureItem) parent.getAdapter().getItem(position);
				// The trailing extra cell has no item (getItem returns null), so taps on it are
				// ignored.
				if (gi != null)
				{
					Log.i("gestures", "Gesture " + position + " clicked");
					gi.selected = !gi.selected;
					// Only the tapped cell is redrawn, which picks up the new highlight.
					view.invalidate();
				}
			}
		});
	}
	
	/** Удаляем выбранные жесты */
	void deleteSelectedGestures()
	{
		ReaderGestures gestures = ReaderGestures.getInstance(getContext());
		if (cmdItem == null || gestures == null) return;
		boolean modified = false;
		// When an item is removed, i is decremented so the element shifted into slot i is still
		// checked. Example: [A selected, B] removes A at i = 0, i becomes -1, then 0 again, and B
		// is examined.
		for (int i = 0; i < cmdItem.gestures.size(); i++)
		{
			GestureItem gi = cmdItem.gestures.get(i);
			if (gi != null && gi.selected)
			{
				gestures.delGesture(cmdItem.cmd, gi.gesture);
				modified = true;
				gi = null;
			}
			if (gi == null)
				cmdItem.gestures.remove(i--);
		}
		// Saving and refreshing happen only if at least one gesture was deleted.
		if (modified)
		{
			gestures.saveGestures();
			cmdItem.notifyDataSetChanged();
		}
	}
	
	void selectAllGestures()
	{
		if (cmdItem == null) return;
		for (int i = 0; i < cmdItem.gestures.size(); i++)
		{
			GestureItem gi = cmdItem.gestures.get(i);
			if (gi != null)
				gi.selected = true;
		}
		cmdItem.notifyDataSetInvalidated();
	}
	
	void unselectAllGestures()
	{
		if (cmdItem == null) return;
		for (int i = 0; i < cmdItem.gestures.size(); i++)
		{
			GestureItem gi = cmdItem.gestures.get(i);
			if (gi != null)
				gi.selected = false;
		}
		cmdItem.notifyDataSetInvalidated();
	}
	
	/** Команда выбрана. */
	void selectCmdItem(CmdItemAdapter ci)
	{
		this.cmdItem = ci;
		GridView lst = (GridView) findViewById(R.id.gedt_gestures_list);
		lst.setAdapter(cmdItem);
	}
	
	private CmdItemAdapter cmdItem;
	
	/** Один жест для адаптера GridView. */	
	static class GestureItem
	{
		final Gesture gesture;
		boolean selected;
		GestureItem(Gesture g) { gesture = g; }
	}
	
	public class CmdItemAdapter extends BaseAdapter
	{
		final Cmd cmd;
		final ArrayList<GestureItem> gestures;
		/**
		 * A null list gives an adapter with no gestures, though the grid still shows its extra
		 * cell.
		 */
		CmdItemAdapter(Cmd cmd, ArrayList<Gesture> lst)
		{
			this.cmd = cmd;
			gestures = new ArrayList<GestureItem>();
			if (lst != null)
				for (Gesture g: lst)
					gestures.add(new GestureItem(g));
		}
		@Override
		public String toString()
		{
			return cmd.name() + ": " + gestures.size();
		}
		@Override
		public int getCount()
		{
			// One cell more than there are gestures; that last cell has a null item and is drawn
			// as a plus sign.
			return gestures.size() + 1;
		}
		@Override
		public Object getItem(int position)
		{
			return position >= gestures.size() ? null : gestures.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			// Every item reports id 0, so positions are the only way items are told apart.
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ItemView itemView;
			if (convertView == null)
				itemView = new ItemView(getContext());
			else
				itemView = (ItemView) convertView;
			if (position >= gestures.size())
			{
				itemView.gesture_item = null;
				itemView.path = null;
				return itemView;
			}
			itemView.gesture_item = gestures.get(position);
			// Reused views may hold another gesture's path, so it is cleared to force onDraw to
			// rebuild it.
			itemView.path = null; // Пути формируются заново
			return itemView;
		}
	}
	
	static class ItemView extends View
	{
		GestureItem gesture_item;
		Path path;
		Paint paint;

		public ItemView(Context context)
		{
			super(context);
			setMinimumWidth(80);
			setMinimumHeight(80);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setDither(false);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(4);
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh)
		{
			// The cached path is scaled to the view's size, so a resize discards it.
			path = null; // reform
		}
		@Override
		protected void onDraw(Canvas canvas)
		{
			if (path == null)
			{
				// The empty cell never caches a path and is repainted from scratch on each draw.
				if (gesture_item == null || gesture_item.gesture == null)
				{
					paint.setColor(0xFF222222);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
					paint.setColor(0xFF00FFFF);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawLine(8, getHeight() / 2, getWidth() - 8, getHeight() / 2, paint);
					canvas.drawLine(getWidth() / 2, 8, getWidth() / 2, getHeight() - 8, paint);
					return;
				}
				// The gesture is scaled into the view with an 8-pixel edge and sampled at 100
				// points; the result is cached until the item or size changes.
				path = gesture_item.gesture.toPath(getWidth(), getHeight(), 8, 100);
			}
			// Selected items get a filled background before the stroke, so the yellow path stays
			// on top.
			if (gesture_item != null && gesture_item.selected)
			{
				paint.setColor(0xFF2222AA);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
			}
			
			paint.setColor(0xFFFFFF00);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
		}
	}
}
