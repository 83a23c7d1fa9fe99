-- KSearch core 的表结构（MariaDB / MySQL）；同步表 ks_sync_{docType} 由 IndexTableRepository.createSynchronizeTable 按需创建

-- 搜索日志
CREATE TABLE IF NOT EXISTS ks_search_log (
    log_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    library VARCHAR(64),
    doc_type VARCHAR(64),
    query TEXT,
    collect INT,
    past INT,
    create_time DATETIME
) DEFAULT CHARSET=utf8mb4;

-- 索引写入任务
CREATE TABLE IF NOT EXISTS ks_index_write_task (
    task_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    library VARCHAR(64),
    doc_type VARCHAR(64),
    task_type INT,
    task_params VARCHAR(1024),
    status INT,
    creator VARCHAR(64),
    start_time DATETIME,
    end_time DATETIME,
    create_time DATETIME,
    processed_count INT DEFAULT 0
) DEFAULT CHARSET=utf8mb4;

-- 索引写入的调度方案
CREATE TABLE IF NOT EXISTS ks_index_write_schedule (
    schedule_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    library VARCHAR(64),
    doc_type VARCHAR(64),
    task_type INT,
    task_params VARCHAR(1024),
    start_time DATETIME,
    run_mode INT,
    interval_num FLOAT,
    times_limit INT,
    date_limit DATETIME,
    run_times INT DEFAULT 0,
    is_past CHAR(1) DEFAULT '0',
    is_valid CHAR(1) DEFAULT '1',
    create_time DATETIME
) DEFAULT CHARSET=utf8mb4;

-- 同义词：源词与其目标词
CREATE TABLE IF NOT EXISTS ks_synonym_source (
    source_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    source VARCHAR(255) NOT NULL,
    search_mode CHAR(1) DEFAULT '1',
    actived CHAR(1) DEFAULT '1',
    active_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS ks_synonym_target (
    target_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    source_id INT NOT NULL,
    target VARCHAR(255) NOT NULL
) DEFAULT CHARSET=utf8mb4;

-- 人工排序定义与其排序项、排序条件
CREATE TABLE IF NOT EXISTS ks_sort_definition (
    sort_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    library VARCHAR(64),
    doc_type VARCHAR(64),
    condition_string VARCHAR(1024) NOT NULL,
    display_text VARCHAR(255),
    actived CHAR(1) DEFAULT '1',
    active_time DATETIME,
    update_time DATETIME
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS ks_sort_order (
    sort_order_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sort_id INT NOT NULL,
    doc_id VARCHAR(64),
    index_doc_id INT,
    order_num INT,
    forbidden CHAR(1) DEFAULT '0'
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS ks_sort_condition (
    sort_condition_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sort_id INT NOT NULL,
    field_name VARCHAR(64),
    field_value VARCHAR(255)
) DEFAULT CHARSET=utf8mb4;

-- 建议词
CREATE TABLE IF NOT EXISTS ks_suggest_phrase (
    phrase_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    phrase VARCHAR(255) NOT NULL,
    doc_type VARCHAR(64),
    lang VARCHAR(16)
) DEFAULT CHARSET=utf8mb4;
