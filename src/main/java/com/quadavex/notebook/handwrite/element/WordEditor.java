package com.quadavex.notebook.handwrite.element;

import com.quadavex.notebook.AnotherWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Holds the word list and cursor, and publishes EditorState to its observers after each change.
 */
public class WordEditor extends Observable implements Observer {
	private final static String TAG = WordEditor.class.getSimpleName();

	public float maxWidth;
	public float maxHeight;
	private float lineSpacing = getDefaultSpacing().floatValue();

	protected List<WordItem> items = new ArrayList<WordItem>();
	public List<Integer> lineBreaks = new ArrayList<Integer>();	//store index for break position

	public int lineIndex;	//current line index
	public int cursor;
	private int lineStart;
	private int itemCount;

	public static Float getDefaultSpacing() { return AnotherWriter.baseSize; }

	public static Float getMaxSpacing() { return Float.valueOf(5 * AnotherWriter.unitScale); }

	//Class that store editor state info
	public final class EditorState {
		public int lineStart;	//first item index of the line
		public int itemCount;	//all items in editor
		public int cursor;
		public int totalCount;
		public int lineNumber;	//line index, starting at 1
		public int lineCount;	//all lines

		public EditorState(int lineStart, int itemCount, int cursor, int totalCount, int lineNumber, int lineCount) {
			this.lineStart = lineStart;
			this.itemCount = itemCount;
			this.cursor = cursor;
			this.totalCount = totalCount;
			// Stored 1-based; the given line index is 0-based.
			this.lineNumber = lineNumber + 1;
			this.lineCount = lineCount;
		}
	}

	private void observeItem(WordItem item) {
		//image words notify the editor when they change
		if (item.getType() == ElementType.PIC_WORD) {
			((ImageWord) item).addObserver(this);
		}
	}

	private int clampIndex(int index) {
		int count = items.size();

		// Allows index == count, because the cursor may sit after the last item.
		if (index < 0)
			index = 0;
        else if (index > count)
        	index = count;

        return index;
	}

	public final WordItem getItem(int index) {
		if (index >= 0 && index < items.size())
			return items.get(index);
		else
			return null;
	}

	public final void removeCurrent() {
		// The cursor is an insertion point, so the item removed is the one just before it.
		if (cursor == 0) { 	//nothing before the cursor
			return;
		}

		cursor--;
		cursor = clampIndex(cursor);
		items.remove(cursor);

		//remain at same place
		selectItem(cursor);
	}

	public final void insertItem(int index, WordItem item) {
		index = index < 0 ? 0 : index > items.size() ? items.size() : index;
		items.add(index, item);
		observeItem(item);
		selectItem(index + 1);
	}

	public final void setItems(List<WordItem> items) {
		this.items.clear();
		this.items.addAll(items);

		for (WordItem item : items)
			observeItem(item);
	}

	public final boolean insertItems(int index, List<WordItem> items) {
		//inserting in reverse at the same index keeps the list order
		for (int i = items.size() - 1; i >= 0; i--) {
			try {
				WordItem item = items.get(i);
				// The index is not clamped; an out-of-range add throws, is printed, and the other
				// items are still tried.
				this.items.add(index, item);
				observeItem(item);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Puts the cursor right after the last inserted item.
		selectItem(items.size() + index);
		return true;
	}

	public final int getItemCount() { return items.size(); }

	public final void selectItem(int index) {
		cursor = clampIndex(index);
		int lineIndexs = computeLineIndex(cursor);

		// Observable only notifies after setChanged, so it must come before notifyObservers.
		setChanged();
		lineStart = lineStartOf(lineIndexs);
		itemCount = items.size();
		notifyObservers(new EditorState(lineStart, itemCount, cursor,
				items.size(), lineIndexs, lineBreaks.size()));
	}

	private Integer lineStartOf(int lineIndex) {
		int lineBreakCount = lineBreaks.size() - 1;

		return lineBreakCount < 0 || lineIndex <= 0
				? Integer.valueOf(0)
				: Integer.valueOf(
						lineBreaks.get(
								lineIndex >= lineBreakCount
										? lineBreakCount : lineIndex
						) + 1);	//avoid to get break line
	}

	public final int computeLineIndex(int cursor) {
		//compute once cursor has changed
		lineBreaks = LineBreaker.breakLines(items, maxWidth, maxHeight, lineSpacing, false).indices;

		//must compute lineIndex cursor after lineBreaks has been computed
		lineIndex = 0;
		for (int i = lineBreaks.size() - 1; i >= 0; i--) {
			if (cursor > lineBreaks.get(i)) {
				lineIndex = i;
				break;
			}
		}

		return lineIndex;
	}

	public final void clear() {
		items.clear();
		selectItem(0);
	}

	public final List<WordItem> getItems() {
		return items;
	}

	/*
	 * jump cursor to previous line start
	 */
	public final void previousLine() {
		// Uses the line breaks from the last computeLineIndex call and does not recompute them.
		lineIndex = --lineIndex < 0 ? 0 : lineIndex;
		lineStart = lineStartOf(lineIndex);
		itemCount = items.size();
		cursor = lineStart;
		setChanged();
		notifyObservers(new EditorState(lineStart, itemCount, cursor,
				items.size(), lineIndex, lineBreaks.size()));
	}

	/*
	 * jump cursor to next line start
	 */
	public final void nextLine() {
		int lastLine = lineBreaks.size() - 1;

		lineIndex = ++lineIndex <= lastLine ? lineIndex : lastLine;
		lineStart = lineStartOf(lineIndex);
		itemCount = items.size();
		cursor = lineStart;
		setChanged();
		notifyObservers(new EditorState(lineStart, itemCount, cursor,
				items.size(), lineIndex, lineBreaks.size()));
	}

	public final void reselectItem() {
		selectItem(cursor);
	}

	/**
	 * Relay observable update of an observed item to the editor's observers.
	 */
	@Override
	public void update(Observable o, Object data) {
		setChanged();
		// Sends the cached state without recomputing line breaks; itemCount is passed for both
		// counts.
		notifyObservers(new EditorState(lineStart, itemCount, cursor,
				itemCount, lineIndex, lineBreaks.size()));
	}
}
