package com.cyvevo.bookviewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cyvevo.bookviewer.lib.BookmarkColor;
import com.cyvevo.bookviewer.lib.BookmarkIcon;
import com.cyvevo.bookviewer.lib.ScrControl;
import com.cyvevo.bookviewer.lib.ScrCoords;
import com.cyvevo.bookviewer.lib.ScrImage;
import com.cyvevo.bookviewer.lib.ScrManager;
import com.cyvevo.bookviewer.lib.ScrSelection;
import com.cyvevo.bookviewer.lib.SelectionType;

import java.util.Arrays;
import java.util.Stack;

/**
 * Абстрактный класс, содержащий функции отрисовки объектов 
 */
public abstract class DrawWrapper
{
	/**
	 * Флаг применения сглаживания при отрисовке
	 */
	public static final int DRAW_FLAG_SMOOTH            = 0x0002;
	/**
	 * Флаг использования при переходе скриншота, полученного при пролистывании
	 */
	public static final int DRAW_FLAG_TRANSIT_OLD       = 0x0008;
	/**
	 * Флаг использования скрина, с уменьшением размером (для перехода)
	 */
	public static final int DRAW_FLAG_SCREENSHOT        = 0x0004;
	/**
	 * Флаг использовния скриншота для рисования переходов
	 */
	public static final int DRAW_FLAG_TRANSIT           = 0x0001;
	/**
	 * Флаг перевода фона в прозрачный цвет
	 */
	public static final int DRAW_FLAG_TRANSPARENT       = 0x0010;
	/**
	 * Флаг рисования разметки.
	 */
	public static final int DRAW_FLAG_COLUMNS           = 0x0020;

	/**
	 * Цвет подложки выделения для ночной и дневной схем
	 */
	protected static final int SELECTION_BG_COLOR_DARK = 0xFF80CFF1;
	protected static final int SELECTION_BG_COLOR_LGHT = 0xFF80CFF1;

	/**
	 * Стек матриц, содержащих трансформации текущего холста
	 */
	protected final Stack<Matrix> matrices;
	/**
	 * Стек в которых хранятся прямоугольники отсечения
	 */
	protected final Stack<RectF> cliprects;

	/**
	 * Указывает, является ли текущая схема отображения дневной или ночной
	 */
	public boolean is_theme_dark;
	/**
	 * Размер мазка для рисования выделений
	 */
	protected final float slkt_stroke_width;

	/**
	 * Указатель на родительский объект класса ReaderFrame
	 */
	public final ReaderFrame frame;

    protected final float[] linesX = new float[4];
    protected final float[] linesY = new float[4];

	/**
	 * Флаг, указывающий что страница хотя бы раз была отрисована.
	 */
	public boolean page_drawn;

	/**
	 * Создает новый экземпляр класса DrawWrapper
	 * @param   frame    Родительский класс 
	 */
	public DrawWrapper(ReaderFrame frame)
	{
		this.frame = frame;
		matrices = new Stack<Matrix>();
		cliprects = new Stack<RectF>();
		temp_mapped_rect = new RectF();
		slkt_stroke_width = frame.mmToPixels(0.75f);
		this.ctrl_frect = new RectF();
		// An identity matrix is pushed first, so peek() on the matrix stack works before any push.
		matrices.push(new Matrix());
	}

	/**
	 * Процедура отрисовки красного креста при перелистывании.
	 * @param state состояние нажатия
	 * @param x координаты нажатия
	 * @param y координаты нажатия
	 */
	protected void drawDebugCross(int state, int x, int y) { }

	/**
	 * Рисует на экране иконки состояния страниц, находящихся в кеше 
	 */
	protected void drawDebugCache(ScrManager smgr) { }

	/**
	 * Добавляет переданную трансформационную матрицу на стек
	 * @param m    Трансформационная матрица 
	 */
	protected final void pushMatrixInternal(Matrix m)
	{
		matrices.push(m);
	}

	/**
	 * Убирает трансформационную матрицу со стека
	 */
	protected final void popMatrixInternal()
	{
		matrices.pop();
	}

	/**
	 * Возвращает текущую трансформационную матрицу
	 * @return Трансформационная матрица 
	 */
	public Matrix peekMatrix()
	{
		return matrices.peek();
	}

	/**
	 * Добавляет переданный прямоугольник на стек прямоугольников отсечения
	 * @param r прямоугольник  
	 */
	protected final void pushClipRectInternal(RectF r, boolean intersect)
	{
		// The rectangle is copied so later changes by the caller do not alter the stack. With
		// intersect set, the new clip is narrowed to the enclosing one.
		RectF mr = new RectF(r);
		if (intersect && !cliprects.isEmpty())
			mr.setIntersect(mr, cliprects.peek());
		cliprects.push(mr);
	}

	/**
	 * Убирает прямоугольник отсечения со стека 
	 */
	protected final void popClipRectInternal()
	{
		cliprects.pop();
	}

	/**
	 * Проверяет является ли данный прямоугольник видимым
	 * @param l левая граница прямоугольника
	 * @param t верхняя граница прямоугольника
	 * @param r правая граница прямоугольника
	 * @param b нижняя граница прямоугольника
	 * @return ложь, если прямоугольник попадает в область вывода, правда в противном случае 
	 */
	private boolean quickReject(float l, float t, float r, float b)
	{
		// Empty or inverted rectangles are always rejected. With no clip pushed, the test is
		// against the full screen size anchored at the origin.
		if (l >= r || t >= b) return true;
		temp_mapped_rect.set(l, t, r, b);
		matrices.peek().mapRect(temp_mapped_rect);
		if (cliprects.size() == 0)
			return !temp_mapped_rect.intersect(0, 0, frame.full_scrn_rect.width(), frame.full_scrn_rect.height());
		else
			return !temp_mapped_rect.intersect(cliprects.peek());
	}

	//--------------------------------------------------------------------

	private final RectF temp_mapped_rect;

	/**
	 * Рисует все выделения текущего экрана
	 * @param smgr менеджер экранов
	 * @param sectno номер текущей секции
	 * @param screno номер текущей страницы
	 * @param draw_flags флаги рисования 
	 */
    public final void drawSelections(ScrManager smgr, int sectno, int screno, int draw_flags)
    {
		ScrSelection[] all_selections = smgr.getAllSelections();
		if (all_selections == null || all_selections.length == 0) return;
		int  count;
		boolean end_drawn;
		boolean bgn_drawn;
		int[] ss_coords;
		float l, t, r, b;
        Matrix matrix = matrices.peek();
        for (ScrSelection ss : all_selections)
        {
			if (ss.is_deleted) continue;
            //	если не пытаемся рисовать скрин страницы
            if ((draw_flags & DRAW_FLAG_SCREENSHOT) == 0)
            {
                //	если закладка, рисуем ее флажок в нужном месте
				boolean is_icon_visible = false;
                if (ss.type == SelectionType.BOOKMARK && (ss.icon != null && ss.icon != BookmarkIcon.NONE || ss.is_mark) && ss.anchor != null && ss.anchor.length >= 4)
                {
					int sect_dist_y = 0;
					int sect = ss.anchor[0];
					// Integer.MIN_VALUE as screno means anchors are matched by their section
					// offset and mapped y instead of by exact section and screen number.
					if (screno != Integer.MIN_VALUE)
					{
						int scrn = ss.anchor[1];
						is_icon_visible = sect == sectno && scrn == screno;
					}
					else
					{
						if (sect == sectno) sect_dist_y = 0;
						else
						{
							long long_dist_y = smgr.getSectionsOffs(sectno, sect);
							// Offsets beyond ±2147450880 are skipped, so the cast to int below
							// never truncates the long returned by getSectionsOffs.
							if (long_dist_y > 2147450880L || long_dist_y < -2147450880L) continue;
							sect_dist_y = (int)long_dist_y;
						}
						float y = ss.anchor[3] - sect_dist_y;
						// Точка (0, y) хранится в linesX как пара координат
						linesX[0] = 0;
						linesX[1] = y;
						matrix.mapPoints(linesX, 0, linesX, 0, 1);
						float ty = linesX[1];
						// The icon counts as visible only while its mapped y lies in
						// [0, scrn_height), the screen anchored at the origin.
						is_icon_visible = ty >= 0 && ty < smgr.scrn_height;
					}
					
					if (is_icon_visible)
					{
						if (ss.irects == null || ss.irects.length != 4)
							ss.irects = new float[4];
						if (ss.icon != null && ss.icon != BookmarkIcon.NONE)
	                        drawBookmarkIcon(ss.icon, 0, ss.anchor[3] - sect_dist_y, ss.irects);
						if (ss.is_mark)
						{
	                        ss.tmp_not_drawn = false;
	                        ss.is_visible = true;
						}
						if (ss == ReaderContext.ctx_dlg_ssel)
						{
							int surr_color = is_theme_dark ? SELECTION_BG_COLOR_DARK : SELECTION_BG_COLOR_LGHT;
							// The highlight is drawn with irects still in page coordinates, so it
							// must come before they are mapped to screen coordinates below.
							drawSelectionRect(surr_color, true, ss.irects[0], ss.irects[1], ss.irects[2] ,ss.irects[3]);
						}
						// Преобразуем координаты в текущие
						matrix.mapPoints(ss.irects, 0, ss.irects, 0, 2);
					}
					else if (ss.irects != null)
						Arrays.fill(ss.irects, 0.0f);
                }
				if (!is_icon_visible && ss.irects != null)
					ss.irects = null;
            }
            ss_coords = ss.coords;
			// Each segment takes six ints: section, screen, left, top, width, height. Trailing
			// ints that do not fill a whole segment are ignored.
			count = ss_coords.length / 6;
			if (count == 0)
			{
				ss.drects = null;
				ss.frects = null;				// Это больше не нужно
				continue;
			}
			// The buffer is reused while the segment count is unchanged and reallocated only when
			// it differs.
			if (ss.drects == null || ss.drects.length / 4 != count)
				ss.drects = new float[count * 4];
            int sc;
            if (ss.color != null && ss.color != BookmarkColor.NONE)
                sc = is_theme_dark ? ss.color.background_color_dark() : ss.color.background_color();
            else
                sc = is_theme_dark ? SELECTION_BG_COLOR_DARK : SELECTION_BG_COLOR_LGHT;
            end_drawn = false;
            bgn_drawn = false;
            for (int i = 0; i < count; i++)
			{
				int sect_dist_y = 0;
				int sect = ss_coords[i * 6 + 0];
				if (screno != Integer.MIN_VALUE)
				{
					int scrn = ss_coords[i * 6 + 1];
					if (sect != sectno || scrn != screno) continue;
				}
				else
				{
					if (sect == sectno) sect_dist_y = 0;
					else
					{
						long long_dist_y = smgr.getSectionsOffs(sectno, sect);
						// Same range guard as for the bookmark anchor, so the int cast never
						// truncates.
						if (long_dist_y > 2147450880L || long_dist_y < -2147450880L) continue;
						sect_dist_y = (int)long_dist_y;
					}
				}
				l = ss_coords[i * 6 + 2];
				t = ss_coords[i * 6 + 3] - sect_dist_y;
				r = l + ss_coords[i * 6 + 4];
				b = t + ss_coords[i * 6 + 5];
				// The start and end flags are set only when the first or last segment passes the
				// screen filter, so each drag control appears only where its end of the selection
				// is drawn.
				if (i == 0) bgn_drawn = true;
				if (i + 1 == count)	end_drawn = true;

                // A bookmark without its own colour gets a background only while bookmarks are
                // sticked or while it is the dialog selection. Every other selection is always
                // filled.
                if (ss.type == SelectionType.BOOKMARK && (ss.color == null || ss.color == BookmarkColor.NONE))
                    if (ReaderContext.isBookmarkSticked() || ReaderContext.ctx_dlg_ssel == ss)
                        drawSelectionRect(sc, true, l, t, r, b);
					else
						;
				else
					drawSelectionRect(sc, true, l, t, r, b);
                if (ss.border)
                    if ((slkt_stroke_width < (b - t)) && (slkt_stroke_width < (r - l)))
                        drawSelectionRect(sc & 0xC0FFFFFF, false, l + slkt_stroke_width * 0.5f, t + slkt_stroke_width * 0.5f, r - slkt_stroke_width * 0.5f, b - slkt_stroke_width * 0.5f);
                    else
                        drawSelectionRect(sc & 0xC0FFFFFF, true, l, t, r, b);
				//	проверяем не видимо ли выделение
                ss.tmp_not_drawn = false;
                boolean is_visible_prev = ss.is_visible;
                // Visibility is probed with 1x1 boxes at the top-left corner, then at the
                // bottom-right corner. A segment showing only its middle counts as not visible.
                ss.is_visible = !quickReject(l, t, l + 1, t + 1);
				if (!ss.is_visible)
                    ss.is_visible = !quickReject(r - 1, b - 1, r, b);

				ss.drects[i * 4 + 0] = l;
				ss.drects[i * 4 + 1] = t;
				ss.drects[i * 4 + 2] = r;
				ss.drects[i * 4 + 3] = b;
				// drects keeps each segment as two corner points, mapped in place from page to
				// screen coordinates by the current matrix.
				matrix.mapPoints(ss.drects, i * 4, ss.drects, i * 4, 2);
			}
            // Нарисуем контроллы диалогового селекшена при надобности
			if (ss == ReaderContext.ctx_dlg_ssel && ReaderContext.drag_controls != null)
                for (ScrControl sc2 : ReaderContext.drag_controls.sctrls)
				{
					if (sc2.stk == 0 && bgn_drawn)
					{
						drawCtrl(smgr, sc2, sectno);
					}
					if (sc2.stk == 1 && end_drawn)
					{
						drawCtrl(smgr, sc2, sectno);
					}
				}
        }
    }

	/** Прямоугольник для угла */
	private final RectF ctrl_frect;
	
	/** Вычислить позицию прямоугольника для контрола */
	private void setCtrlRect(int flip, Rect tpos, int w, int h)
	{
		// Bit 0 of flip puts the rectangle to the right of tpos, and bit 1 puts it above. Zero
		// means left and below.
		switch (flip)
		{
		case 0: ctrl_frect.set(tpos.left - w, tpos.bottom, tpos.left, tpos.bottom + h); break;
		case 1: ctrl_frect.set(tpos.right, tpos.bottom, tpos.right + w, tpos.bottom + h); break;
		case 2: ctrl_frect.set(tpos.left - w, tpos.top - h, tpos.left, tpos.top); break;
		case 3: ctrl_frect.set(tpos.right, tpos.top - h, tpos.right + w, tpos.top); break;
		}
	}

    public void drawCtrl(ScrManager smgr, ScrControl sc, int sectno)
    {
		if (smgr.smgr_id != sc.smgr_id) return;

		Rect tpos = sc.getPosition(smgr, sectno);
		// The tip length is a quarter of the control height. It is negated for the end control so
		// the bracket arms point the other way.
		int tip = tpos.height() / 4;
		
		if (sc.stk != 0 && sc.stk != 1) return;
		if (sc.stk == 1) tip = -tip;                         				// Если end, то обратный угол
		sc.not_drawn_yet = false;
        ReaderContext.DragControls drag = ReaderContext.getDragControls();
        if (drag == null) return;

        if (sc == drag.getCurrControl())
        {
            // The control being dragged is drawn as a small X at the pointer with arms a third as
            // long. A height of 48 gives tip 12, then 4, so the X spans 8 pixels.
            tip /= 3;
			ScrCoords coords = smgr.convertPageCoords(drag.getDragPointerX(), drag.getDragPointerY());
			if (coords == null) return;
			linesX[0] = coords.getXoffs() - tip;
			linesY[0] = coords.getYoffs() - tip;
			linesX[1] = coords.getXoffs() + tip;
			linesY[1] = coords.getYoffs() + tip;
			drawStroke(2, linesX, linesY, Color.BLACK, 1.0f);
			linesX[0] = coords.getXoffs() - tip;
			linesY[0] = coords.getYoffs() + tip;
			linesX[1] = coords.getXoffs() + tip;
			linesY[1] = coords.getYoffs() - tip;
			drawStroke(2, linesX, linesY, Color.BLACK, 1.0f);
        }
        else
        {
			linesX[0] = tpos.left + tip;
			linesY[0] = tpos.top;
			linesX[1] = tpos.left;
			linesY[1] = tpos.top;
			linesX[2] = tpos.left;
			linesY[2] = tpos.bottom;
			linesX[3] = tpos.left + tip;
			linesY[3] = tpos.bottom;
			// Four points draw a bracket: an arm at the top, the vertical edge at tpos.left, and
			// an arm at the bottom.
			drawStroke(4, linesX, linesY, Color.BLACK, 1.0f);
            int flip = sc.stk == 1 ? 1 : 0;
            Matrix matrix = matrices.peek();
            //  Прямоугольник
            int bm_w = frame.CROP_SELECTOR_SIZE;
            int bm_h = frame.CROP_SELECTOR_SIZE;
            if (sc.stk == 0 || sc.stk == 1)
			{
                bm_w = frame.TEXT_SELECTOR_WIDTH;
                bm_h = frame.TEXT_SELECTOR_HEIGHT;
			}

            if ((flip & 1) == 0)    // Влево
                ctrl_frect.set(tpos.left - bm_w, tpos.bottom, tpos.left, tpos.bottom + bm_h);
            else                    // Вправо
                ctrl_frect.set(tpos.right, tpos.bottom, tpos.right + bm_w, tpos.bottom + bm_h);

            // The edge checks below compare with the frame size, so the preferred rectangle must
            // be mapped to screen coordinates first.
            matrix.mapRect(ctrl_frect);

            if (ctrl_frect.left < 0 && (flip & 1) == 0)                             // Вправо
                flip ^= 1;
            else if (ctrl_frect.right >= frame.getWidth() && (flip & 1) != 0)      // Влево
                flip ^= 1;

            if (ctrl_frect.bottom >= frame.getHeight() && (flip & 2) == 0)         // Кверху
                flip ^= 2;
            else if (ctrl_frect.top < 0 && (flip & 2) != 0)   // Книзу
                flip ^= 2;

            sc.flip_mode = flip;
            setCtrlRect(flip, tpos, bm_w, bm_h);
            
            // bounds holds the final rectangle in screen coordinates. anchor below is the screen
            // centre of the control position itself.
            matrix.mapRect(ctrl_frect);
			sc.bounds.set(ctrl_frect);
            
			// В этот прямоугольник и целимся, когда над ним
			ctrl_frect.set(tpos);
			matrix.mapRect(ctrl_frect);
			sc.anchor.set(ctrl_frect.centerX(), ctrl_frect.centerY());
        }
    }

	//--------------------------------------------------------------------
	// ABSTRACT

	/** Сформировать изображение книжной скобы */
	public abstract void drawBookBinding(int y1, int y2, int x1, int x2);

	/** Отрисовка иконки закладки */
	protected abstract void drawBookmarkIcon(BookmarkIcon icon, int x, int y, float[] rect_out);

	/** Отрисовка баннера-затычки разметки. */
	public abstract void drawBusyImage(String bg_hexcolor, int page_width, int page_height);

	/** Отрисовка четырех контрольных линий обрезки */
	public abstract void drawCropStrokes(float lft, float rgt, float top, float bot, boolean one_phys_page);

	/** Рисование каймы вокруг страницы прямым контуром */
	public abstract void drawPageBorders(int page_width, int page_height);

	/** Рисование прямоугольника заданным цветом */
	public abstract void drawRect(RectF r, int color);

	/** Заполнение прямоугольника в пределах экрана. */
	public abstract void drawRects(float[] rects, int offs, int length);

	/** Отрисовка bitmap под страницу. */
	public abstract boolean drawScrFullImage(ScrImage scrimage, int flag);

	/** Отрисовка bitmap под часть страницы. */
	public abstract boolean drawScrTileImage(ScrImage scrimage, int flag);

	/** Отрисовка подложки под выделения */
	protected abstract void drawSelectionRect(int clr, boolean is_fill, float left, float top, float right, float bottom);

	/** Отрисовка заголовка страинцы и/или ее пагинатора. */
	public abstract void drawStatusAndProgress(Bitmap bitmap_cache, int cache_index, boolean full_redraw);

	/** Рисование линий по указанным координатам. */
	public abstract void drawStroke(int length, float[] x_pntarr, float[] y_pntarr, int color, float width);

	/** Завершить блок отсечения. */
	public abstract void popClipRect(int rhandle);

	/** Завершить блок матричных преобразований. */
	public abstract void popMatrix(int rhandle);

	/** Начать блок отсечения. */
	public abstract int  pushClipRect(RectF r, boolean bool);

	/** Начать блок преобразований. */
	public abstract int  pushMatrix(Matrix matrix);
}
