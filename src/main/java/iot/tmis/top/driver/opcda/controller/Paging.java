/*
 * Carries an offset and limit window bound from request parameters, defaulting to 0 and 1000, plus
 * a counter that sorts items passed in one by one into before, inside or after that window.
 */
package iot.tmis.top.driver.opcda.controller;

public class Paging {
    private int count = 0;

    private Integer offset = 0;
    private Integer limit = 1000;

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    /**
     * The counter starts at 0 and nothing resets it, so one instance serves one pass. With offset
     * 2 and limit 3, calls 1–2 return -1, calls 3–5 return 0, and call 6 onward returns 1.
     */
    public int moveOn() {
        int flag = 0;
        if (count < offset) {
            flag = -1;
        } else if (count >= offset + limit) {
            flag = 1;
        }
        count++;
        return flag;
    }

    @Override
    public String toString() {
        return "Paging [limit=" + limit + ", offset=" + offset + "]";
    }
}
