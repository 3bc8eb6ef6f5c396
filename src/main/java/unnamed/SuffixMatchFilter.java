/*
 * Accepts an uploaded file when its content is non-empty and within the size limit and its name
 * ends with one of the rule entries. It then defers to accept, which in this class always returns
 * true.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 規則實作.<br>
 * 以符合指定的輸入字串結尾，作為是否通過規則.<br>
 * 
 */
public class SuffixMatchFilter extends AbstractAcceptRule {

	public SuffixMatchFilter(int size, ArrayList ruleList) {
		super(size, ruleList);
	}

	protected boolean accept(UploadedFile context) {
		return true;
	}

	/**
	 * 判斷字串是否為指定輸入的結尾.
	 * 
	 * @param context
	 *            a {@link UploadedFile} object.
	 * @return true表示值符合內容.<br>
	 *         false表示值不符合內容.
	 */
	public final boolean matches(UploadedFile context) {

		String content = (String) context.getContent();
		// Content must be 1 to 1024 × size characters long; e.g. size 2 allows 1 to 2048.
		boolean lengthMatched = content.length() > 0
				&& content.length() <= 1024 * size;

		if (lengthMatched) {
			String key = null;
			boolean matched = false;

			if (entries != null) {
				for (Iterator iterator = entries.iterator(); iterator.hasNext();) {
					key = (String) iterator.next();

					// Only the name is lowercased, so an entry must be lowercase to match. The
					// position check makes the key end the name: "a.jpg" with ".jpg" gives 1 + 4 =
					// 5, the name's length.
					int keyPos = context.getName().toLowerCase().lastIndexOf(key);
					int contextPos = context.getName().length();

					if ((keyPos != -1) && (keyPos + key.length()) == contextPos) {
						matched = true;
						break;
					}
				}
			} else {
				// With no entry list, every name passes the suffix check.
				matched = true;
			}

			if (matched)
				return accept(context);

		}
		return false;
	}
}
