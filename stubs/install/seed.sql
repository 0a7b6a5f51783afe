-- Stand-in for the base product's database: the tables that the upgrader reads and writes.
CREATE TABLE med_shop_mast (msm_rcver VARCHAR(20), msm_customerid VARCHAR(20), msm_default INT,
  msm_shop_code VARCHAR(20), msm_rad_lic_no VARCHAR(40), MSM_BASE_PRDCODE VARCHAR(20));
INSERT INTO med_shop_mast VALUES ('12', 'CUST-1001', 1, '', 'LIC-2001', '500-07.0');
CREATE TABLE gft_product_config (gpc_crnt_verid VARCHAR(20));
INSERT INTO gft_product_config VALUES ('6.0.4');
CREATE TABLE project_properties (PROP_NAME VARCHAR(50), PROP_VALUE VARCHAR(50));
INSERT INTO project_properties VALUES ('WR_PEER_GROUP_PORT', '8080');
CREATE TABLE hq_properties (PROP_NAME VARCHAR(50), PROP_VALUE VARCHAR(50));
INSERT INTO hq_properties VALUES ('PEER_GROUP_PORT', '8090');
CREATE TABLE view_gst_customer_details (customer_id VARCHAR(20), product_version VARCHAR(20));
INSERT INTO view_gst_customer_details VALUES ('CUST-3001', '3.9.5');
CREATE TABLE POST_TO_CRM (PTC_PURPOSE VARCHAR(50), PTC_META_DATA VARCHAR(4000), PTC_STATUS CHAR(1),
  PTC_DATETIME TIMESTAMP);
