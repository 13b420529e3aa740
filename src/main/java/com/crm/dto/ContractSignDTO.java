/*
 * Lombok data holder for signer name and phone, sign type, and notify phone.
 */
package com.crm.dto;

import lombok.Data;

@Data
public class ContractSignDTO {
    private String signerName;
    private String signerPhone;
    private String signType;
    private String notifyPhone;
}
