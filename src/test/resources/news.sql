DROP TABLE IF EXISTS notice, news;
CREATE TABLE news (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    title VARCHAR(255),
    body TEXT,
    last_updated_date DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS ks_sync_news (
    id VARCHAR(64) NOT NULL PRIMARY KEY,
    last_updated_date DATETIME NULL
) DEFAULT CHARSET=utf8mb4;
CREATE TABLE notice LIKE news;
CREATE TABLE IF NOT EXISTS ks_sync_notice LIKE ks_sync_news;
DELETE FROM ks_sync_news;
DELETE FROM ks_sync_notice
