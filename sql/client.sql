-- Objects of a dataset's schema, loaded with the search path set to that schema.

-- process log behind logProcess() and logMsg()
CREATE TABLE process_log (log_id serial PRIMARY KEY, log_time timestamp DEFAULT clock_timestamp(),
  job_id integer, whence text, msg text, display integer DEFAULT 1);
CREATE FUNCTION logProcess(p_msg text, p_whence text, p_job_id integer) RETURNS void
  LANGUAGE sql AS $$ INSERT INTO process_log(job_id, whence, msg) VALUES (p_job_id, p_whence, p_msg); $$;
CREATE FUNCTION logProcess(p_msg text, p_whence text, p_job_id integer, p_display integer) RETURNS void
  LANGUAGE sql AS $$ INSERT INTO process_log(job_id, whence, msg, display) VALUES (p_job_id, p_whence, p_msg, p_display); $$;
CREATE FUNCTION logMsg(p_msg text, p_whence text, p_job_id integer) RETURNS void
  LANGUAGE sql AS $$ INSERT INTO process_log(job_id, whence, msg) VALUES (p_job_id, p_whence, p_msg); $$;

-- scripts kept by DBConnect.logScript
CREATE TABLE dev_script_log (log_time timestamp DEFAULT clock_timestamp(), script text);
CREATE FUNCTION dev_script(p_script text) RETURNS void
  LANGUAGE sql AS $$ INSERT INTO dev_script_log(script) VALUES (p_script); $$;

-- runs each quoted command of the list "cmd1","cmd2", in order, with the caller's search path
-- in place of /*schema*/
CREATE FUNCTION run_parallel_jobs(p_parallel integer, p_descriptions text, p_commands text, p_job_id integer)
  RETURNS void LANGUAGE plpgsql AS $$
DECLARE
  v_cmd text;
BEGIN
  FOREACH v_cmd IN ARRAY ('{'||rtrim(p_commands,',')||'}')::text[] LOOP
    PERFORM logMsg('Running '||left(v_cmd,60),'run_parallel_jobs',p_job_id);
    EXECUTE replace(v_cmd,'/*schema*/','SET search_path TO '||quote_ident(current_schema())||';');
  END LOOP;
END $$;

CREATE SEQUENCE sub_proj_seq;
CREATE SEQUENCE cluster_key_seq;

CREATE TABLE project_param (
  project_id   integer,
  param_type   varchar(50),
  param_key    bigint DEFAULT nextval('sub_proj_seq'),
  parent_key   bigint,
  param_name   varchar(200),
  param_att    varchar(200),
  char_val     text,
  num_val      numeric,
  created_date timestamp,
  created_by   varchar(100));

-- row counts handed out of DO blocks
CREATE TABLE return_result (etl_sts_key integer, val_desc varchar(100), num_val numeric, created_time timestamp);

-- product groups of cluster solutions: a group with num_prod=1 holds its SKU in prev_group_key
CREATE TABLE prod_clustered_group (proj integer, group_key bigint, solution_key integer, group_name varchar(200),
  display_flag integer DEFAULT 1, num_prod integer, w double precision, prev_group_key bigint,
  created_date timestamp, created_by varchar(100));
CREATE TABLE prod_associated_group (proj integer, dept_sys_key integer, group_key bigint, solution_key integer,
  associated_group_key bigint, associated_group_name varchar(200), created_date timestamp, created_by varchar(100));
-- SKUs of the groups; prod_cluster_sku_<proj> inherits it
CREATE TABLE prod_cluster_sku (proj integer, dept integer, cluster_key bigint, sku integer,
  saved_cluster integer, prev_cluster bigint);

-- customer spend per group; customer_cluster_summary_<proj> inherits it
CREATE TABLE customer_cluster_summary (proj integer, analysis_key integer, dept integer, cust_sys_key bigint,
  cluster_key bigint, spend numeric, quantity numeric, select_flag smallint);
CREATE TABLE temp_customer_cluster_summary (dept integer, cust_sys_key bigint, cluster_key bigint,
  spend numeric, quantity bigint, select_flag smallint);
CREATE TABLE temp_cluster_sku (cluster_key bigint, sku integer);
CREATE TABLE temp_cluster_summary (dept integer, cluster_key bigint, spend numeric, num_cust bigint, sd numeric);

-- factor analysis
CREATE TABLE correlation_vector (proj integer, analysis_key integer, cluster1 bigint, cluster2 bigint,
  corr double precision);
CREATE TABLE cluster_factor (proj integer, analysis_key integer, num_factor integer, rotation varchar(20),
  group_key bigint,
  factor_1 double precision, factor_2 double precision, factor_3 double precision, factor_4 double precision,
  factor_5 double precision, factor_6 double precision, factor_7 double precision, factor_8 double precision,
  factor_9 double precision, factor_10 double precision, factor_11 double precision, factor_12 double precision,
  factor_13 double precision, factor_14 double precision, factor_15 double precision,
  factor_16 double precision, factor_17 double precision, factor_18 double precision,
  factor_19 double precision, factor_20 double precision, factor_21 double precision,
  factor_22 double precision, factor_23 double precision, factor_24 double precision,
  factor_25 double precision, factor_26 double precision, factor_27 double precision,
  factor_28 double precision, factor_29 double precision, factor_30 double precision);

-- departments and product totals
CREATE TABLE product_cat (prod_sys_key integer PRIMARY KEY, prod_code varchar(50), prod_desc varchar(200),
  prod_type varchar(20));
CREATE TABLE product_summary (proj integer, dept_sys_key integer, prod_sys_key integer, prod_type varchar(20),
  total_cust bigint, total_spend numeric);
CREATE TABLE temp_product_summary (proj integer, dept_sys_key integer, prod_sys_key integer, prod_type varchar(20),
  total_cust bigint);
CREATE TABLE temp_sample_customer (cust_sys_key bigint, cust_ind bigint);

-- product-pair matrices: prod_matrix_<proj> inherits it, the jobs create <matrix>_<dept> beneath
CREATE TABLE prod_matrix (proj integer, p1 integer, p2 integer, dept integer, a bigint, b bigint, c bigint, d bigint,
  distance double precision, phi_stats double precision);
CREATE TABLE temp_prod_sub_matrix (p1 integer, p2 integer, pp bigint, same_basket bigint);
CREATE TABLE temp_prod_matrix (p1 integer, p2 integer, pp bigint);

-- product clustering: product_summary_<proj> inherits product_summary
CREATE TABLE product_sku (prod_sys_key integer, prod_type varchar(20), prod_code varchar(100),
  PRIMARY KEY (prod_sys_key, prod_type));
CREATE TABLE prod_cluster (proj integer, cluster_type varchar(20), parent_key bigint, id bigint, cl1 bigint, cl2 bigint,
  total_prod integer, t numeric, n1 integer, n2 integer, n integer, w double precision, g integer,
  pseudot2 double precision, distance double precision);

-- scratch tables of the clustering jobs
CREATE TABLE temp_cluster_matrix (row_ind bigint, jobid integer, p1 integer, p2 integer, distance double precision);
CREATE TABLE temp_recluster_matrix (row_ind bigint, jobid integer, p1 integer, p2 integer, distance double precision);
CREATE TABLE temp_cluster_node_result (jobid integer, id bigint, cl1 bigint, cl2 bigint, n1 integer, n2 integer,
  n integer, w double precision, g integer, pseudot2 double precision, distance double precision);
CREATE TABLE temp_cluster_sku_result (jobid integer, cluster_key bigint, sku integer);
CREATE TABLE temp_unassigned_sku (proj integer, dept integer, cluster_key integer, sku integer);

-- stores and their segment profiles: store_segment_summary_<proj> inherits it
CREATE TABLE main_store (store_sys_key integer PRIMARY KEY, store_id varchar(50) UNIQUE);
CREATE TABLE store_segment_summary (proj integer, profile_key integer, store_key varchar(50), segment_cd varchar(50),
  include_flag smallint DEFAULT 1, spend numeric, customer_count numeric, num_tran numeric);

-- store clustering: store_cluster_node_<proj> inherits store_cluster_node; store_key holds main_store.store_sys_key
CREATE TABLE store_cluster_solution (proj integer, cluster_type varchar(20), analysis_key integer, id integer,
  cl1 integer, cl2 integer, total_node integer, t numeric, n1 integer, n2 integer, n integer, w numeric, g integer,
  pseudot2 numeric, distance numeric);
CREATE TABLE store_cluster_node (proj integer, analysis_key integer, cluster_key integer, store_key integer,
  prev_cluster integer, saved_cluster integer);
CREATE TABLE temp_cluster_store_result (jobid integer, cluster_key integer, store_key integer);

-- customer segmentation: customer_segments_<proj> and customer_summary_<proj> inherit their parents
CREATE TABLE customer_normal_profile (proj integer, analysis_key integer, cust_sys_key bigint, cust_ind bigint,
  sample_ind integer,
  factor_1 double precision, factor_2 double precision, factor_3 double precision, factor_4 double precision,
  factor_5 double precision, factor_6 double precision, factor_7 double precision, factor_8 double precision,
  factor_9 double precision, factor_10 double precision, factor_11 double precision, factor_12 double precision,
  factor_13 double precision, factor_14 double precision, factor_15 double precision,
  factor_16 double precision, factor_17 double precision, factor_18 double precision,
  factor_19 double precision, factor_20 double precision, factor_21 double precision,
  factor_22 double precision, factor_23 double precision, factor_24 double precision,
  factor_25 double precision, factor_26 double precision, factor_27 double precision,
  factor_28 double precision, factor_29 double precision, factor_30 double precision);
CREATE TABLE segment_cluster_mean (proj integer, analysis_key integer, cluster_type varchar(20), sub_sample integer,
  total_cluster integer, cluster integer,
  mean_1 double precision, mean_2 double precision, mean_3 double precision, mean_4 double precision,
  mean_5 double precision, mean_6 double precision, mean_7 double precision, mean_8 double precision,
  mean_9 double precision, mean_10 double precision, mean_11 double precision, mean_12 double precision,
  mean_13 double precision, mean_14 double precision, mean_15 double precision, mean_16 double precision,
  mean_17 double precision, mean_18 double precision, mean_19 double precision, mean_20 double precision,
  mean_21 double precision, mean_22 double precision, mean_23 double precision, mean_24 double precision,
  mean_25 double precision, mean_26 double precision, mean_27 double precision, mean_28 double precision,
  mean_29 double precision, mean_30 double precision);
CREATE TABLE customer_segments (proj integer, analysis_key integer, cust_sys_key bigint,
  seg_1 smallint, seg_2 smallint, seg_3 smallint, seg_4 smallint, seg_5 smallint, seg_6 smallint,
  seg_7 smallint, seg_8 smallint, seg_9 smallint, seg_10 smallint, seg_11 smallint, seg_12 smallint,
  seg_13 smallint, seg_14 smallint, seg_15 smallint, seg_16 smallint, seg_17 smallint, seg_18 smallint,
  seg_19 smallint, seg_20 smallint, seg_21 smallint, seg_22 smallint, seg_23 smallint, seg_24 smallint,
  seg_25 smallint, seg_26 smallint, seg_27 smallint, seg_28 smallint, seg_29 smallint, seg_30 smallint);
CREATE TABLE temp_customer_segments (cust_sys_key bigint,
  seg_1 smallint, seg_2 smallint, seg_3 smallint, seg_4 smallint, seg_5 smallint, seg_6 smallint,
  seg_7 smallint, seg_8 smallint, seg_9 smallint, seg_10 smallint, seg_11 smallint, seg_12 smallint,
  seg_13 smallint, seg_14 smallint, seg_15 smallint, seg_16 smallint, seg_17 smallint, seg_18 smallint,
  seg_19 smallint, seg_20 smallint, seg_21 smallint, seg_22 smallint, seg_23 smallint, seg_24 smallint,
  seg_25 smallint, seg_26 smallint, seg_27 smallint, seg_28 smallint, seg_29 smallint, seg_30 smallint);
CREATE TABLE customer_summary (proj integer, cust_sys_key bigint, spend numeric, quantity numeric, num_tran integer,
  num_dept integer, margin numeric);
CREATE TABLE temp_customer_org_profile (proj integer, analysis_key integer, cust_sys_key bigint,
  factor_1 double precision, factor_2 double precision, factor_3 double precision, factor_4 double precision,
  factor_5 double precision, factor_6 double precision, factor_7 double precision, factor_8 double precision,
  factor_9 double precision, factor_10 double precision, factor_11 double precision, factor_12 double precision,
  factor_13 double precision, factor_14 double precision, factor_15 double precision,
  factor_16 double precision, factor_17 double precision, factor_18 double precision,
  factor_19 double precision, factor_20 double precision, factor_21 double precision,
  factor_22 double precision, factor_23 double precision, factor_24 double precision,
  factor_25 double precision, factor_26 double precision, factor_27 double precision,
  factor_28 double precision, factor_29 double precision, factor_30 double precision);
CREATE TABLE customer_segment_summary (proj integer, analysis_key integer, num_segment integer, segment_ind integer,
  customer_count bigint, factor_sum double precision, spend numeric, quantity numeric, num_tran numeric,
  avg_dept numeric, margin numeric, avg_prod_group numeric,
  factor_1 double precision, factor_2 double precision, factor_3 double precision, factor_4 double precision,
  factor_5 double precision, factor_6 double precision, factor_7 double precision, factor_8 double precision,
  factor_9 double precision, factor_10 double precision, factor_11 double precision, factor_12 double precision,
  factor_13 double precision, factor_14 double precision, factor_15 double precision,
  factor_16 double precision, factor_17 double precision, factor_18 double precision,
  factor_19 double precision, factor_20 double precision, factor_21 double precision,
  factor_22 double precision, factor_23 double precision, factor_24 double precision,
  factor_25 double precision, factor_26 double precision, factor_27 double precision,
  factor_28 double precision, factor_29 double precision, factor_30 double precision);

-- store k-means clusters: store_cluster_<proj> inherits store_cluster
CREATE TABLE store_cluster (proj integer, analysis_key integer, store_key varchar(50),
  seg_1 smallint, seg_2 smallint, seg_3 smallint, seg_4 smallint, seg_5 smallint, seg_6 smallint,
  seg_7 smallint, seg_8 smallint, seg_9 smallint, seg_10 smallint, seg_11 smallint, seg_12 smallint,
  seg_13 smallint, seg_14 smallint, seg_15 smallint, seg_16 smallint, seg_17 smallint, seg_18 smallint,
  seg_19 smallint, seg_20 smallint, seg_21 smallint, seg_22 smallint, seg_23 smallint, seg_24 smallint,
  seg_25 smallint, seg_26 smallint, seg_27 smallint, seg_28 smallint, seg_29 smallint, seg_30 smallint);
CREATE TABLE temp_store_cluster (store_key varchar(50),
  seg_1 smallint, seg_2 smallint, seg_3 smallint, seg_4 smallint, seg_5 smallint, seg_6 smallint,
  seg_7 smallint, seg_8 smallint, seg_9 smallint, seg_10 smallint, seg_11 smallint, seg_12 smallint,
  seg_13 smallint, seg_14 smallint, seg_15 smallint, seg_16 smallint, seg_17 smallint, seg_18 smallint,
  seg_19 smallint, seg_20 smallint, seg_21 smallint, seg_22 smallint, seg_23 smallint, seg_24 smallint,
  seg_25 smallint, seg_26 smallint, seg_27 smallint, seg_28 smallint, seg_29 smallint, seg_30 smallint);
