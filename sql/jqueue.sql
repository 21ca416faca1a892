-- Queue database of the JQueue server (mainDB by default).
CREATE SEQUENCE jqueue_job_seq;

CREATE TABLE zinc_process (
  job_id          integer PRIMARY KEY,
  process_name    text,
  process_desc    text,
  process_id      text,
  process_uid     text,
  client          text,
  run_sequential  text,
  process_type    text,
  process_status  text,
  scheduled_time  timestamp,
  command         text,
  requested_proj  text,
  requested_page  text,
  requested_url   text,
  finish_action   text,
  submitted_by    text,
  submitted_time  timestamp,
  start_time      timestamp,
  complete_time   timestamp,
  error_msg       text
);

-- the same columns in the same order plus one trailing timestamp (INSERT ... SELECT *,now())
CREATE TABLE arc_zinc_process (LIKE zinc_process);
ALTER TABLE arc_zinc_process ADD COLUMN archived_time timestamp;
