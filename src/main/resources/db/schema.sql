create table t_fmm_sceneparamentry (fentryid bigint primary key, fid bigint);
create table t_pmts_task (fid bigint primary key, fresponspersonid bigint, fresponsuserid bigint);
