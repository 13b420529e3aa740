/*
 * Declares message paging by channel, status and keyword, recording one message, deleting by id,
 * and clearing a channel with an int result.
 */
package com.crm.service;

import com.baomidou.mybatisplus.core.metadata.IPage;
import com.crm.entity.CrmMessage;

public interface CrmMessageService {

    IPage<CrmMessage> getMessagePage(int pageNum, int pageSize, String channel,
                                      String status, String keyword);

    void record(CrmMessage message);

    void deleteMessage(String id);

    int clearByChannel(String channel);
}
