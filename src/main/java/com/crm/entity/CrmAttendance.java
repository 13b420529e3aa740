/*
 * Maps one row of crm_attendance: a user's sign-in and sign-out for one date, each with a time and
 * a face photo, plus a sign-in address, a face-check flag and a status. The id is a UUID string
 * that MyBatis-Plus assigns on insert. The timestamps are filled by MybatisPlusConfig. deleted
 * drives logical deletion and is hidden from JSON. statusLabel has no column.
 */
package com.crm.entity;

import com.baomidou.mybatisplus.annotation.FieldFill;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.time.LocalDate;
import java.time.LocalDateTime;

import lombok.Data;

/**
 * 考勤打卡记录实体（每人每天一条）
 */
@Data
@TableName("crm_attendance")
public class CrmAttendance {

    @TableId(type = IdType.ASSIGN_UUID)
    private String id;
    private String userId;
    private LocalDate attendanceDate;
    private LocalDateTime signInTime;
    /** 签到人脸照片 */
    private String signInFace;
    private String signInAddress;
    private LocalDateTime signOutTime;
    /** 签退人脸照片 */
    private String signOutFace;
    /** 是否已人脸核验：1-是 0-否 */
    private Integer faceVerified;
    /** 状态：normal 正常 / late 迟到 / early 早退 */
    private String status;
    @TableField(fill = FieldFill.INSERT)
    private LocalDateTime createTime;
    @TableField(fill = FieldFill.INSERT_UPDATE)
    private LocalDateTime updateTime;
    @TableLogic
    @JsonIgnore
    private Integer deleted;

    @TableField(exist = false)
    private String statusLabel;
}
