/*
 * Serializable record of one ledger entry with public fields for seat code, bill number, type,
 * amount, plate number, date, operator, upload flag, remarks and printed flag.
 */
package com.dalradex.structs;

import java.io.Serializable;

public class xxwateritem implements Serializable {
    private static final long serialVersionUID = 3070709083354497031L;
    public int id;//主键--服务器端
    public String seatcodeid;//座席标识符
    public String billstring;//账单号
    public int type;//流水类型
    public float money;//流水金额
    public String paihao;//牌号
    public String waterdt;//流水日期
    public String staffname;//流水操作者
    public int classify;//上传服务器标记
    public String remarks;//备注
    public boolean printed;//已打印

    /**
     * Text fields start empty rather than null. id, type and money start at -1, the classify
     * upload flag at 0, and printed at false.
     */
    public xxwateritem(){
        this.id = -1;
        this.seatcodeid = "";
        this.billstring = "";
        this.type = -1;
        this.money = -1;
        this.paihao = "";
        this.waterdt = "";
        this.staffname = "";
        this.classify = 0;
        this.remarks = "";
        this.printed = false;
    }
}
