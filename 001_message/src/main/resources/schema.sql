-- The three send logs of 001_message; run at every start (spring.sql.init), so it only creates.
CREATE TABLE IF NOT EXISTS t_email_send_log (
  id          BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
  froms       VARCHAR(255),
  tos         TEXT,
  ccs         TEXT,
  bccs        TEXT,
  replies     TEXT,
  subject     VARCHAR(1000),
  texts       MEDIUMTEXT,
  oss_keys    TEXT,
  success     TINYINT(1)   NOT NULL,
  create_time DATETIME     NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS t_sms_send_log (
  id             BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mobile         VARCHAR(32),
  template_code  VARCHAR(64),
  template_param VARCHAR(4000),
  sender         VARCHAR(64),
  response       VARCHAR(4000),
  success        TINYINT(1)    NOT NULL,
  create_time    DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;

CREATE TABLE IF NOT EXISTS t_weixin_send_log (
  id          BIGINT        NOT NULL AUTO_INCREMENT PRIMARY KEY,
  touser      VARCHAR(64),
  template_id VARCHAR(128),
  url         VARCHAR(1024),
  miniprogram VARCHAR(1024),
  data        VARCHAR(4000),
  response    VARCHAR(4000),
  success     TINYINT(1)    NOT NULL,
  create_time DATETIME      NOT NULL DEFAULT CURRENT_TIMESTAMP
) DEFAULT CHARSET = utf8mb4;
