package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.ralmenix.android.roomba.entity.MapFloatPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the robot's map: cells[y][x] by value (0 nothing, 1 the colour given to init, 2 and 3
 * darker colours) and the track as a line. A track point (x, y) is a signed cell offset from the
 * map's centre.
 */
public class MapView extends View {

	private float cellSize = 1;
	private int mapWidth = 0;
	private int mapHeight = 0;
	private int[][] cells = null;
	private List<MapFloatPoint> track = new ArrayList<MapFloatPoint>();
	private final Paint cellPaint = new Paint();
	private final Paint trackPaint = new Paint();
	private final int[] cellColors = new int[] { Color.TRANSPARENT, Color.GRAY, Color.DKGRAY, Color.BLUE };

	public MapView(Context context) {
		super(context);
		cellPaint.setStyle(Paint.Style.FILL);
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setColor(Color.RED);
		trackPaint.setAntiAlias(true);
	}

	/**
	 * @param cellSize pixels per cell
	 * @param colour colour of the cells with value 1, e.g. "#B0B0B0"
	 * @param width map width in cells
	 * @param height map height in cells
	 */
	public void init(float cellSize, String colour, int width, int height) {
		this.cellSize = cellSize;
		this.cellColors[1] = Color.parseColor(colour);
		this.mapWidth = width;
		this.mapHeight = height;
		trackPaint.setStrokeWidth(cellSize / 2);
		requestLayout();
	}

	/**
	 * @param cells the map, cells[y][x]
	 * @param size the side length in cells
	 */
	public void refreshView(int[][] cells, int size) {
		this.cells = cells;
		this.mapWidth = size;
		this.mapHeight = size;
		invalidate();
	}

	public void refreshView(List<MapFloatPoint> points) {
		// a copy: the receiver thread may change the list it came from
		this.track = new ArrayList<MapFloatPoint>(points);
		invalidate();
	}

	public void clear() {
		cells = null;
		track = new ArrayList<MapFloatPoint>();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize((int) (mapWidth * cellSize), widthMeasureSpec),
				resolveSize((int) (mapHeight * cellSize), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[][] cells = this.cells;
		if (cells != null) {
			for (int y = 0; y < cells.length; y++) {
				for (int x = 0; x < cells[y].length; x++) {
					int value = cells[y][x];
					if (value > 0 && value < cellColors.length) {
						cellPaint.setColor(cellColors[value]);
						canvas.drawRect(x * cellSize, y * cellSize, (x + 1) * cellSize, (y + 1) * cellSize, cellPaint);
					}
				}
			}
		}
		List<MapFloatPoint> track = this.track;
		if (track.size() > 1) {
			Path path = new Path();
			for (int i = 0; i < track.size(); i++) {
				float px = (mapWidth / 2 + track.get(i).x) * cellSize + cellSize / 2;
				float py = (mapHeight / 2 + track.get(i).y) * cellSize + cellSize / 2;
				if (i == 0) {
					path.moveTo(px, py);
				} else {
					path.lineTo(px, py);
				}
			}
			canvas.drawPath(path, trackPaint);
		}
	}
}
