{
  "title": "OPC DA",
  "type": "object",
  "properties": {
    "settings": {
      "title": "设置",
      "type": "object",
      "properties": {
        "host": {"title": "服务器地址", "type": "string"},
        "domain": {"title": "域", "type": "string"},
        "user": {"title": "用户名", "type": "string"},
        "password": {"title": "密码", "type": "string"},
        "progid": {"title": "ProgId", "type": "string"},
        "clsid": {"title": "ClsId", "type": "string"},
        "itemPrefixName": {"title": "数据点前缀", "type": "string"},
        "interval": {"title": "采集周期(秒)", "type": "number"}
      }
    },
    "tags": {
      "title": "数据点",
      "type": "array",
      "items": {
        "type": "object",
        "properties": {
          "id": {"title": "标识", "type": "string"},
          "name": {"title": "名称", "type": "string"},
          "itemid": {"title": "OPC 数据点", "type": "string"},
          "rw": {"title": "可写", "type": "boolean"}
        }
      }
    },
    "commands": {
      "title": "指令",
      "type": "array",
      "items": {
        "type": "object",
        "properties": {
          "ops": {
            "title": "写入操作",
            "type": "array",
            "items": {
              "type": "object",
              "properties": {
                "itemid": {"title": "OPC 数据点", "type": "string"},
                "param": {"title": "参数", "type": "string"},
                "value": {"title": "值"}
              }
            }
          }
        }
      }
    }
  }
}
