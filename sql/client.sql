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
