// Stand-in for the host platform's parameter reader service (not rebuilt).
package kd.bos.param.service;

import kd.bos.entity.param.ParamPublishObject;

public interface IParameterReaderService {
    ParamPublishObject getParameterObject(String viewType, String appId);
}
