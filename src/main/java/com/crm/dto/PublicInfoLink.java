/*
 * A name and URL pair for one query platform. It is Serializable, like PublicInfoResult, which
 * holds a list of these.
 */
package com.crm.dto;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 公开信息查询平台链接
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicInfoLink implements Serializable {

    private String name;
    private String url;
}
