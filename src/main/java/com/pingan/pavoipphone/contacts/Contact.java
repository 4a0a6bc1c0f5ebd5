/*
 * Holds one address-book contact together with the result of matching it against a search. Setting
 * pinyin also derives the catalog letter used for section headers. compareTo orders contacts by
 * pinyin, while matchTypeComparator ranks search results by MatchType with unmatched contacts
 * last. copyNonMatchInfoFrom builds a fresh contact that carries the identity and display data but
 * none of the match fields, so a stored contact can be matched into a new result without being
 * changed.
 */
package com.pingan.pavoipphone.contacts;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Contact implements Serializable, Comparable<Contact> {
	private static final long serialVersionUID = 1L;

    /**
     * Declaration order sets the ranking in matchTypeComparator: a name match first, then leading
     * letters, then pinyin, then number.
     */
    public static enum MatchType
    {
        PartOfContactName,
        LeadingLetter,
        PartOfPinyin,
        Number
    }

	private long contactID; // 联系人ID

    private String contactName; // 联系人姓名

    private List<String> contactNumbers; // 联系人电话号码
    
    private String pinYin; // 联系人姓名拼音

    private String catalog; // 联系人姓名所在类别(拼音的首字母大写)

    private boolean isShowCatalog; // 是否显示分类
    
    private boolean lastOneForCatalog;// 是否当前索引的最后一个元素

    private boolean isSimCardContact;// 是不是sim卡联系人
    
    /**
     * The adapter reads this as a pair: index 0 is the start offset into matchNumber and index 1
     * is the length of the highlighted run.
     */
    private int[] matchNumberPositions; // matches for number
    
    private String matchNumber;

    private String firstLetters;
    
    private String firstLetterNumber;
    
    private String phoneNumber;
    
    private MatchType matchType;

    private String formattedNumber;
    
    /**
     * Character indices to highlight, in the contact name or in the pinyin depending on matchType.
     */
    private List<Integer> matchPositions; 

	public List<String> getContactNumbers() {
		return contactNumbers;
	}

	public String getPinYin() {
		return pinYin;
	}

	public void setPinYin(String pinYin) {
		this.pinYin = pinYin;
		// The catalog is recomputed on every pinyin change so the two stay consistent; a later
		// setCatalog call can still override it.
		this.setCatalog(pinYin);
	}

	public void setContactNumbers(List<String> contactNumbers) {
		this.contactNumbers = contactNumbers;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String number) {
		this.phoneNumber = number;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public long getContactID() {
		return contactID;
	}

	public void setContactID(long id) {
		this.contactID = id;
	}

	/**
	 * The number list starts empty so addPhone and contains checks work without a null check.
	 */
	public Contact() {
		contactNumbers = new ArrayList<String>();
	}

	 @Override
	    public int compareTo(Contact another) {
	        // Pinyin must be set on this contact before sorting, otherwise this throws
	        // NullPointerException.
	        return pinYin.compareTo(another.getPinYin());
	    }

	public void addPhone(String number) {
		this.contactNumbers.add(number);
	}

	public boolean isLastOneForCatalog() {
		return lastOneForCatalog;
	}

	public void setLastOneForCatalog(boolean isIndex) {
		this.lastOneForCatalog = isIndex;
	}

	public String toString() {
		String pinYinString = pinYin == null ? "null" : pinYin;
		String leadingLetterString = firstLetters == null ? "null" : firstLetters;
		String nameString = contactName == null ? "null" : contactName;
		String numString = phoneNumber == null ? "null" : phoneNumber;
		// E.g. "[7 : Li Ming : 13800000000 : LIMING : LM]", with "null" standing in for any unset
		// field.
		return String.format("[%d : %s : %s : %s : %s]", contactID, nameString, numString, pinYinString, leadingLetterString);
	}

	public boolean isSimCardContact() {
		return isSimCardContact;
	}

	public void setSimCardContact(boolean isSimCardContact) {
		this.isSimCardContact = isSimCardContact;
	}


    public String getFormattedNumber() {
		return formattedNumber;
	}

	public void setFormattedNumber(String formattedNumber) {
		this.formattedNumber = formattedNumber;
	}

	public static final Comparator<Contact> matchTypeComparator = new Comparator<Contact>() {
        @Override
        public int compare(Contact lhs, Contact rhs) {
            MatchType lhsMatch = lhs.getMatchType();
            MatchType rhsMatch = rhs.getMatchType();
            if(lhsMatch != null && rhsMatch != null) {
                // The ordinals are small, so subtraction cannot overflow; LeadingLetter (1)
                // against Number (3) gives -2, so LeadingLetter sorts first.
                return lhsMatch.ordinal() - rhs.getMatchType().ordinal();
            }
            // A contact with no match type sorts after any contact that has one.
            if(lhsMatch == null && rhsMatch != null) {
                return 1;
            }
            if(lhsMatch != null && rhsMatch == null) {
                return -1;
            }
            return 0;
        }
    };

    public static Contact copyNonMatchInfoFrom(Contact c) {
        Contact contact = new Contact();

        contact.phoneNumber = c.phoneNumber;
        contact.contactName = c.contactName;
        contact.contactID = c.contactID;
        if(c.contactNumbers != null) {
            // A new list is built, so adding numbers to the copy leaves the source's list
            // untouched; the String elements are shared.
            contact.contactNumbers = new ArrayList<String>();
            contact.contactNumbers.addAll(c.contactNumbers);
        }
        contact.pinYin = c.pinYin;
        contact.isShowCatalog = c.isShowCatalog;
        contact.catalog = c.catalog;
        contact.lastOneForCatalog = c.lastOneForCatalog;
        contact.isSimCardContact = c.isSimCardContact;
        contact.formattedNumber = c.formattedNumber;
        contact.firstLetters = c.firstLetters;
        // matchType, matchNumber, matchNumberPositions and matchPositions are not copied and stay
        // null.
        contact.firstLetterNumber = c.firstLetterNumber;

        return contact;
    }

    public MatchType getMatchType() {
        return matchType;
    }

    public boolean isShowCatalog() {
        return isShowCatalog;
    }

    public String getCatalog() {
        return catalog;
    }

    /**
     * Only an uppercase ASCII first letter becomes the catalog, e.g. "ZHANG" gives "Z"; "zhang",
     * "", null or a digit give "#".
     */
    public void setCatalog(String py) {

            if(py == null)
            {
                this.catalog = "#";
                return;
            }
            if(py.equals(""))
            {
                this.catalog = "#";
                return;
            }
            char c = py.charAt(0);
            if(c >= 'A' && c <= 'Z')
            {
                this.catalog = String.valueOf(c);
            }
            else{
                this.catalog = "#";
            }
    }

    public void setShowCatalog(boolean showCatalog) {
        isShowCatalog = showCatalog;
    }

    public int[] getMatchNumberPositions() {
        return matchNumberPositions;
    }

    public String getMatchNumber() {
        return matchNumber;
    }

    public List<Integer> getMatchPositions() {
        return matchPositions;
    }

    public void setMatchNumberPositions(int[] matchNumberPositions) {
        this.matchNumberPositions = matchNumberPositions;
    }

    public void setMatchNumber(String matchNumber) {
        this.matchNumber = matchNumber;
    }

    public void setMatchType(MatchType matchType) {
        this.matchType = matchType;
    }

    public void setMatchPositions(List<Integer> matchPositions) {
        this.matchPositions = matchPositions;
    }

    public void setFirstLetters(String firstLetters) {
        this.firstLetters = firstLetters;
    }

    public String getFirstLetters() {
        return firstLetters;
    }

    public void setFirstLetterNumber(String firstLetterNumber) {
        this.firstLetterNumber = firstLetterNumber;
    }

    public String getFirstLetterNumber() {
        return firstLetterNumber;
    }
}
