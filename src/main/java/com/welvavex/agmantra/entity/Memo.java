/*
 * Holds a memo as a plain data holder with a numeric id, free text and an integer rank; it has no
 * session or DAO, so it cannot persist itself.
 */
package com.welvavex.agmantra.entity;

public class Memo {

    private Long memoId;
    private String memoText;
    private Integer memoRank;

    public Memo() {
    }

    public Memo(Long memoId) {
        this.memoId = memoId;
    }

    /**
     * Stores text and rank as given; nothing trims the text or checks the rank.
     */
    public Memo(Long memoId, String memoText, Integer memoRank) {
        this.memoId = memoId;
        this.memoText = memoText;
        this.memoRank = memoRank;
    }

    public Long getMemoId() {
        return memoId;
    }

    public void setMemoId(Long memoId) {
        this.memoId = memoId;
    }

    public String getMemoText() {
        return memoText;
    }

    public void setMemoText(String memoText) {
        this.memoText = memoText;
    }

    public Integer getMemoRank() {
        return memoRank;
    }

    public void setMemoRank(Integer memoRank) {
        this.memoRank = memoRank;
    }

}
