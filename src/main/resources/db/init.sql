-- CRM 数据库结构与初始化数据（每次启动执行，可重复运行）

-- 客户侧：客户、联系人、合同、签署、合同模板、跟进、销售线索、采集商机、已读、采集数据源

CREATE TABLE IF NOT EXISTS crm_customer (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    customer_name VARCHAR(255),
    customer_code VARCHAR(64),
    customer_level VARCHAR(32),
    customer_source VARCHAR(64),
    industry VARCHAR(100),
    credit_code VARCHAR(64),
    phone VARCHAR(32),
    email VARCHAR(128),
    description TEXT,
    status VARCHAR(32),
    deal_status VARCHAR(16),
    owner_id VARCHAR(64),
    create_by VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_customer_name (customer_name),
    KEY idx_crm_customer_code (customer_code),
    KEY idx_crm_customer_owner (owner_id),
    KEY idx_crm_customer_phone (phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_contact (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    customer_id VARCHAR(64),
    contact_name VARCHAR(100),
    phone VARCHAR(32),
    wechat VARCHAR(64),
    email VARCHAR(128),
    is_decision INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_contact_customer (customer_id),
    KEY idx_crm_contact_phone (phone),
    KEY idx_crm_contact_wechat (wechat)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_opportunity (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    opp_name VARCHAR(255),
    customer_id VARCHAR(64),
    customer_name VARCHAR(255),
    customer_code VARCHAR(64),
    contact_id VARCHAR(64),
    contact_info TEXT,
    estimated_amount DECIMAL(18,2),
    stage VARCHAR(32),
    probability INT,
    expected_close DATE,
    source VARCHAR(100),
    description TEXT,
    released INT DEFAULT 0,
    owner_id VARCHAR(64),
    is_demo INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_opportunity_customer (customer_id),
    KEY idx_crm_opportunity_name (customer_name),
    KEY idx_crm_opportunity_owner (owner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_contract (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    contract_no VARCHAR(64),
    contract_name VARCHAR(255),
    customer_id VARCHAR(64),
    opportunity_id VARCHAR(64),
    amount DECIMAL(18,2) DEFAULT 0,
    status VARCHAR(32),
    owner_id VARCHAR(64),
    sign_status VARCHAR(32),
    sign_url VARCHAR(500),
    signed_time DATETIME,
    sms_channel VARCHAR(32),
    sms_sent INT DEFAULT 0,
    sms_send_time DATETIME,
    is_demo INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_contract_customer (customer_id),
    KEY idx_crm_contract_opportunity (opportunity_id),
    KEY idx_crm_contract_owner (owner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_contract_sign (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    contract_id VARCHAR(64),
    signer_name VARCHAR(100),
    signer_phone VARCHAR(32),
    sign_type VARCHAR(32),
    sign_url VARCHAR(500),
    status VARCHAR(32),
    signed_time DATETIME,
    ip VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    KEY idx_crm_contract_sign_contract (contract_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_contract_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    name VARCHAR(255),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_follow_up (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    customer_id VARCHAR(64),
    opportunity_id VARCHAR(64),
    follow_type VARCHAR(32),
    content TEXT,
    follow_user VARCHAR(64),
    next_follow_time DATETIME,
    is_demo INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_follow_up_customer (customer_id),
    KEY idx_crm_follow_up_opportunity (opportunity_id),
    KEY idx_crm_follow_up_user (follow_user)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_business_opportunity (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(500),
    type VARCHAR(32),
    status VARCHAR(32),
    project_no VARCHAR(100),
    summary MEDIUMTEXT,
    source VARCHAR(100),
    source_url VARCHAR(1000),
    region VARCHAR(100),
    industry VARCHAR(100),
    publisher VARCHAR(255),
    procurement_method VARCHAR(50),
    publish_time DATETIME,
    deadline_time DATETIME,
    followed_by VARCHAR(64),
    followed_time DATETIME,
    is_demo INT DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_crm_business_opportunity_no (project_no),
    KEY idx_crm_business_opportunity_publish (publish_time)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_business_opportunity_read (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL,
    opportunity_id VARCHAR(64) NOT NULL,
    create_time DATETIME,
    UNIQUE KEY uk_crm_business_opportunity_read (user_id, opportunity_id),
    KEY idx_crm_business_opportunity_read_opp (opportunity_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS crm_crawl_source (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    source_name VARCHAR(100),
    source_type VARCHAR(32),
    base_url VARCHAR(500),
    enabled INT DEFAULT 1,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 考勤打卡
CREATE TABLE IF NOT EXISTS crm_attendance (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    user_id VARCHAR(64) NOT NULL,
    attendance_date DATE NOT NULL,
    sign_in_time DATETIME,
    sign_in_face MEDIUMTEXT,
    sign_in_address VARCHAR(500),
    sign_out_time DATETIME,
    sign_out_face MEDIUMTEXT,
    face_verified INT DEFAULT 0,
    status VARCHAR(32),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_attendance_user_date (user_id, attendance_date)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 营销图文
CREATE TABLE IF NOT EXISTS crm_content (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    platform VARCHAR(32),
    status VARCHAR(32) NOT NULL DEFAULT 'draft',
    publish_status TEXT,
    create_by VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 营销活动
CREATE TABLE IF NOT EXISTS crm_marketing_activity (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    activity_name VARCHAR(255) NOT NULL,
    activity_type VARCHAR(32),
    channel VARCHAR(32),
    status VARCHAR(32),
    owner_id VARCHAR(64),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 消息发送记录
CREATE TABLE IF NOT EXISTS crm_message (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    channel VARCHAR(32),
    template_id VARCHAR(64),
    template_code VARCHAR(100),
    receiver VARCHAR(255),
    title VARCHAR(255),
    content TEXT,
    biz_type VARCHAR(64),
    status VARCHAR(32),
    fail_reason VARCHAR(1000),
    send_time DATETIME,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 消息模板
CREATE TABLE IF NOT EXISTS crm_message_template (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    template_code VARCHAR(100) NOT NULL,
    template_name VARCHAR(255) NOT NULL,
    channel VARCHAR(32),
    title VARCHAR(255),
    content TEXT NOT NULL,
    biz_type VARCHAR(64),
    status VARCHAR(32) NOT NULL DEFAULT 'enabled',
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 通知公告
CREATE TABLE IF NOT EXISTS crm_notice (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255) NOT NULL,
    content TEXT NOT NULL,
    notice_type VARCHAR(32),
    priority VARCHAR(32),
    status VARCHAR(32),
    is_top INT DEFAULT 0,
    publisher_id VARCHAR(64),
    publish_time DATETIME,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 跟进任务
CREATE TABLE IF NOT EXISTS crm_task (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    task_title VARCHAR(255) NOT NULL,
    customer_id VARCHAR(64),
    priority VARCHAR(32),
    status VARCHAR(32),
    owner_id VARCHAR(64),
    due_time DATETIME,
    remind_time DATETIME,
    reminded INT DEFAULT 0,
    complete_time DATETIME,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_task_owner (owner_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 系统意见反馈
CREATE TABLE IF NOT EXISTS feedback (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    content VARCHAR(1000) NOT NULL,
    contact VARCHAR(100),
    status INT NOT NULL DEFAULT 0,
    reply TEXT,
    user_id VARCHAR(64),
    username VARCHAR(100),
    real_name VARCHAR(100),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- 本地知识库问答
CREATE TABLE IF NOT EXISTS knowledge_qa (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    question VARCHAR(1000) NOT NULL,
    answer TEXT NOT NULL,
    category VARCHAR(64),
    keywords VARCHAR(500),
    enabled INT NOT NULL DEFAULT 1,
    hit_count INT NOT NULL DEFAULT 0,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ======================== 系统管理表 ========================

CREATE TABLE IF NOT EXISTS sys_dept (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parent_id VARCHAR(64),
    dept_name VARCHAR(100),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_dict_type (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    dict_name VARCHAR(100),
    dict_type VARCHAR(100),
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_dict_data (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    dict_type VARCHAR(100),
    dict_label VARCHAR(100),
    dict_value VARCHAR(100),
    sort INT,
    status INT,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_dict_data_type (dict_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_menu (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    parent_id VARCHAR(64),
    menu_name VARCHAR(100),
    menu_type VARCHAR(1),
    path VARCHAR(200),
    icon VARCHAR(100),
    perms VARCHAR(100),
    sort INT,
    visible INT,
    create_time DATETIME,
    update_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_oper_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    oper_username VARCHAR(64),
    oper_type VARCHAR(50),
    create_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    role_name VARCHAR(100),
    role_key VARCHAR(100),
    data_scope INT,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_role_menu (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    role_id VARCHAR(64),
    menu_id VARCHAR(64),
    KEY idx_sys_role_menu_role (role_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    username VARCHAR(64),
    password VARCHAR(100),
    real_name VARCHAR(64),
    dept_id VARCHAR(64),
    phone VARCHAR(20),
    email VARCHAR(100),
    avatar VARCHAR(500),
    status INT NOT NULL DEFAULT 1,
    expire_date DATE,
    last_login DATETIME,
    create_time DATETIME,
    update_time DATETIME,
    deleted TINYINT NOT NULL DEFAULT 0,
    KEY idx_sys_user_username (username),
    KEY idx_sys_user_phone (phone)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_user_role (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    user_id VARCHAR(64),
    role_id VARCHAR(64),
    KEY idx_sys_user_role_user (user_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sys_setting (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    system_name VARCHAR(100),
    login_logo TEXT,
    multi_login INT,
    system_subtitle VARCHAR(200),
    upload_dir VARCHAR(500),
    feedback_enabled INT,
    feedback_rate_limit_max INT,
    feedback_rate_limit_window INT,
    feedback_dedupe_hours INT,
    captcha_enabled INT,
    theme_color VARCHAR(20),
    login_config TEXT,
    login_default_accounts_enabled INT,
    demo_data_editable INT,
    ai_enabled INT,
    ai_base_url VARCHAR(500),
    ai_api_key VARCHAR(500),
    ai_model VARCHAR(100),
    ai_temperature DOUBLE,
    ai_max_tokens INT,
    ai_timeout_seconds INT,
    ai_system_prompt TEXT,
    current_version VARCHAR(50),
    upgrade_url VARCHAR(500),
    attendance_face_enabled INT,
    attendance_work_time VARCHAR(10),
    sms_channel VARCHAR(50),
    sms_access_key_id VARCHAR(200),
    sms_access_key_secret VARCHAR(200),
    sms_sign_name VARCHAR(100),
    sms_template_code VARCHAR(100),
    sms_endpoint VARCHAR(500),
    face_channel VARCHAR(50),
    face_access_key_id VARCHAR(200),
    face_access_key_secret VARCHAR(200),
    crawl_enabled INT,
    crawl_cron VARCHAR(100),
    crawl_provider VARCHAR(50),
    crawl_base_url VARCHAR(500),
    crawl_app_key VARCHAR(200),
    crawl_app_secret VARCHAR(200),
    create_time DATETIME,
    update_time DATETIME
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

-- ======================== 系统管理种子数据 ========================

INSERT IGNORE INTO sys_dept (id, parent_id, dept_name, create_time, update_time, deleted)
VALUES ('1', '0', '总公司', NOW(), NOW(), 0);

-- 管理员 admin，密码 123456（BCrypt）
INSERT IGNORE INTO sys_user (id, username, password, real_name, dept_id, status, expire_date, create_time, update_time, deleted)
VALUES ('1', 'admin', '$2a$10$6Am3S./DoUCmMtJ9kr09zu5nWoq8XHW3zj3LJbOVydFGLAd8wkAG6', '管理员', '1', 1, NULL, NOW(), NOW(), 0);

INSERT IGNORE INTO sys_role (id, role_name, role_key, data_scope, create_time, update_time, deleted)
VALUES ('1', '超级管理员', 'admin', 1, NOW(), NOW(), 0);

INSERT IGNORE INTO sys_user_role (id, user_id, role_id)
VALUES ('1', '1', '1');

INSERT IGNORE INTO sys_menu (id, parent_id, menu_name, menu_type, path, icon, perms, sort, visible, create_time, update_time) VALUES
('1', '0', '客户管理', 'M', '/crm', 'user', NULL, 1, 1, NOW(), NOW()),
('2', '1', '客户列表', 'C', 'customer', 'list', 'crm:customer:list', 1, 1, NOW(), NOW()),
('3', '1', '销售线索', 'C', 'opportunity', 'chart', 'crm:opportunity:list', 2, 1, NOW(), NOW()),
('4', '1', '合同管理', 'C', 'contract', 'document', 'crm:contract:list', 3, 1, NOW(), NOW()),
('5', '2', '新增客户', 'F', NULL, NULL, 'crm:customer:add', 1, 1, NOW(), NOW()),
('6', '2', '删除客户', 'F', NULL, NULL, 'crm:customer:delete', 2, 1, NOW(), NOW()),
('7', '3', '新增线索', 'F', NULL, NULL, 'crm:opportunity:add', 1, 1, NOW(), NOW());

INSERT IGNORE INTO sys_role_menu (id, role_id, menu_id) VALUES
('1', '1', '1'),
('2', '1', '2'),
('3', '1', '3'),
('4', '1', '4'),
('5', '1', '5'),
('6', '1', '6'),
('7', '1', '7');

-- 系统设置：与 SysSettingController 空表时写入的默认值一致
INSERT IGNORE INTO sys_setting (id, system_name, system_subtitle, login_logo, multi_login, feedback_enabled,
    feedback_rate_limit_max, feedback_rate_limit_window, feedback_dedupe_hours, captcha_enabled, theme_color,
    login_config, login_default_accounts_enabled, demo_data_editable, ai_enabled, current_version,
    attendance_face_enabled, attendance_work_time, sms_channel, crawl_enabled, create_time, update_time)
VALUES ('1', '云帆智能客户管理系统', 'Customer Relationship Management', '', 0, 1,
    10, 10, 1, 1, '#5B8FD9',
    '{"password":{"enabled":true},"phone":{"enabled":false},"face":{"enabled":false},"wechat":{"enabled":false},"dingtalk":{"enabled":false}}',
    1, 0, 0, '1.0.0',
    0, '09:00', 'aliyun', 0, NOW(), NOW());
