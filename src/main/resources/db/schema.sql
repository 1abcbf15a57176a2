create table t_fmm_sceneparamentry (fentryid bigint primary key, fid bigint);
