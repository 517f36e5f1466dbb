/*
 * Product record built from a string map such as one row from ToolUtil.jsonToList. The constructor
 * copies text fields as they are and parses numeric fields through getInt and getDouble, which
 * fall back to zero. toMap flattens the record back into a string map. It adds a derived
 * sendTypeName, built by matching sendType against ToolUtil.getSendTypeList, and an extList JSON
 * string when extension entries are present.
 */
package com.mm.chat.app.entity;

import com.mm.chat.app.util.ToolUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GoodsInfo {
	private Integer id;
	private String goodsName;
	private String logo;
	private String banner;
	private Double price;
	private Double oldPrice;
	private String sendType;
	private Integer podZpbz;
	private Integer podAsfh;
	private Integer podCjzx;
	private Integer podQtth;
	private Integer podJbdk;
	private Integer podHpsjb;
	private Integer podJbdkCount;
	private Integer podHpsjbCount;
	private String url;
	private String desc;
	private String images;
	private Integer viewCount;
	private String createDate;
	private Integer shopId;
	private String shopName;
	private Integer userId;
	private String userName;
	private Integer userHeadFile;
	private Integer dis;
	private String disName;
	private Integer city;
	private String cityName;
	private Integer province;
	private String provinceName;
	private Integer goodsCount;
	private String sendTypePost;
	private String sendTypeFee;
	
	/**
	 * The initializer gives an empty list, but the map constructor sets this to null, so users of
	 * an instance built from a map must handle null.
	 */
	private List<GoodsInfoExt> extList = new ArrayList<GoodsInfoExt>();

	/**
	 * Text fields take the map value directly, so a missing key gives null. Numeric fields go
	 * through getInt or getDouble, so a missing or unparsable value gives 0.
	 */
	public GoodsInfo(Map<String, String>map){
		
		this.setBanner(map.get("banner"));
		this.setCity(this.getInt(map, "city"));
		this.setCityName(map.get("cityName"));
		this.setCreateDate(map.get("createDate"));
		this.setDesc(map.get("desc"));
		this.setDis(this.getInt(map, "dis"));
		this.setDisName(map.get("disName"));
		// extList stays null until setExtList is called; in that state toMap leaves out the
		// "extList" key.
		this.setExtList(null);
		this.setGoodsCount(this.getInt(map, "goodsCount"));
		this.setGoodsName(map.get("goodsName"));
		this.setId(this.getInt(map, "id"));
		this.setImages(map.get("images"));
		this.setLogo(map.get("logo"));
		this.setOldPrice(this.getDouble(map, "oldPrice"));
		this.setPodAsfh(this.getInt(map, "podAsfh"));
		this.setPodCjzx(this.getInt(map, "podCjzx"));
		this.setPodHpsjb(this.getInt(map, "podHpsjb"));
		this.setPodHpsjbCount(this.getInt(map, "podHpsjbCount"));
		this.setPodJbdk(this.getInt(map, "podJbdk"));
		this.setPodJbdkCount(this.getInt(map, "podJbdkCount"));
		this.setPodQtth(this.getInt(map, "podQtth"));
		this.setPodZpbz(this.getInt(map, "podZpbz"));
		this.setPrice(this.getDouble(map, "price"));
		this.setProvince(this.getInt(map, "province"));
		this.setProvinceName(map.get("provinceName"));
		this.setSendType(map.get("sendType"));
		this.setSendTypeFee(map.get("sendTypeFee"));
		this.setSendTypePost(map.get("sendTypePost"));
		this.setShopId(this.getInt(map, "shopId"));
		this.setShopName(map.get("shopName"));
		this.setUrl(map.get("url"));
		this.setUserHeadFile(this.getInt(map, "userHeadFile"));
		this.setUserId(this.getInt(map, "userId"));
		this.setUserName(map.get("userName"));
		this.setViewCount(this.getInt(map, "viewCount"));
		
	}
	
	/**
	 * Double.parseDouble throws NullPointerException on a missing key and NumberFormatException on
	 * text such as "abc". Both are swallowed, so "19.9" gives 19.9 and either failure gives 0.0.
	 */
	private Double getDouble(Map<String, String>map, String key){
		Double value = 0D;
		try {
			value = Double.parseDouble(map.get(key));
		} catch (Exception e) {
		}
		return value;
	}
	
	/**
	 * Returns a primitive int that is autoboxed into the Integer setters, so the Integer fields
	 * set by the constructor are never null. Integer.parseInt rejects "12.5", so that value gives
	 * 0.
	 */
	private int getInt(Map<String, String>map, String key){
		int value = 0;
		try {
			value = Integer.parseInt(map.get(key));
		} catch (Exception e) {
		}
		return value;
	}
	
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getShopId() {
		return shopId;
	}

	public void setShopId(Integer shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public Integer getProvince() {
		return province;
	}

	public void setProvince(Integer province) {
		this.province = province;
	}

	public String getProvinceName() {
		return provinceName;
	}

	public void setProvinceName(String provinceName) {
		this.provinceName = provinceName;
	}

	public Integer getCity() {
		return city;
	}

	public void setCity(Integer city) {
		this.city = city;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public Integer getDis() {
		return dis;
	}

	public void setDis(Integer dis) {
		this.dis = dis;
	}

	public String getDisName() {
		return disName;
	}

	public void setDisName(String disName) {
		this.disName = disName;
	}

	public String getGoodsName() {
		return goodsName;
	}

	public void setGoodsName(String goodsName) {
		this.goodsName = goodsName;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public String getBanner() {
		return banner;
	}

	public void setBanner(String banner) {
		this.banner = banner;
	}
	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getOldPrice() {
		return oldPrice;
	}

	public void setOldPrice(Double oldPrice) {
		this.oldPrice = oldPrice;
	}

	public String getSendType() {
		return sendType;
	}

	public void setSendType(String sendType) {
		this.sendType = sendType;
	}

	public Integer getPodZpbz() {
		return podZpbz;
	}

	public void setPodZpbz(Integer podZpbz) {
		this.podZpbz = podZpbz;
	}

	public Integer getPodAsfh() {
		return podAsfh;
	}

	public void setPodAsfh(Integer podAsfh) {
		this.podAsfh = podAsfh;
	}

	public Integer getPodCjzx() {
		return podCjzx;
	}

	public void setPodCjzx(Integer podCjzx) {
		this.podCjzx = podCjzx;
	}

	public Integer getPodQtth() {
		return podQtth;
	}

	public void setPodQtth(Integer podQtth) {
		this.podQtth = podQtth;
	}

	public Integer getPodJbdk() {
		return podJbdk;
	}

	public void setPodJbdk(Integer podJbdk) {
		this.podJbdk = podJbdk;
	}

	public Integer getPodHpsjb() {
		return podHpsjb;
	}

	public void setPodHpsjb(Integer podHpsjb) {
		this.podHpsjb = podHpsjb;
	}

	public Integer getPodJbdkCount() {
		return podJbdkCount;
	}

	public void setPodJbdkCount(Integer podJbdkCount) {
		this.podJbdkCount = podJbdkCount;
	}

	public Integer getPodHpsjbCount() {
		return podHpsjbCount;
	}

	public void setPodHpsjbCount(Integer podHpsjbCount) {
		this.podHpsjbCount = podHpsjbCount;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public Integer getViewCount() {
		return viewCount;
	}

	public void setViewCount(Integer viewCount) {
		this.viewCount = viewCount;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public Integer getUserId() {
		return userId;
	}

	public void setUserId(Integer userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getUserHeadFile() {
		return userHeadFile;
	}

	public void setUserHeadFile(Integer userHeadFile) {
		this.userHeadFile = userHeadFile;
	}

	public List<GoodsInfoExt> getExtList() {
		return extList;
	}

	public void setExtList(List<GoodsInfoExt> extList) {
		this.extList = extList;
	}

	public Integer getGoodsCount() {
		return goodsCount;
	}

	public void setGoodsCount(Integer goodsCount) {
		this.goodsCount = goodsCount;
	}

	public String getSendTypeFee() {
		return sendTypeFee;
	}

	public void setSendTypeFee(String sendTypeFee) {
		this.sendTypeFee = sendTypeFee;
	}

	public String getSendTypePost() {
		return sendTypePost;
	}

	public void setSendTypePost(String sendTypePost) {
		this.sendTypePost = sendTypePost;
	}

	/**
	 * Joins the value of every send-type entry whose key occurs in sendType as a substring,
	 * keeping list order. For example, sendType "1,2" matches the entries keyed "1" and "2".
	 * sendType must be non-null because contains is called on it.
	 */
	public String getSendTypeName() {
		
		List<Map<String, String>> sstList = ToolUtil.getSendTypeList();
		String sendTypes = "";
		for(Map<String, String> item : sstList){
			if(this.sendType.contains(item.get("key")))
			{
				// The separator is the single full-width comma "，". With matched values A and B,
				// the string becomes "A，B，", and the final substring trims it to "A，B".
				sendTypes += item.get("value") + "，";
			}
		}
		
		// If no key matched, the empty string is returned before the trim, which would otherwise
		// call substring(0, -1) and throw.
		if(sendTypes.length() == 0){
			return sendTypes;
		}
		return sendTypes.substring(0, (sendTypes.length() - 1));
	}
	
	/**
	 * Every value is stringified by concatenation, so a null text field becomes the literal "null"
	 * and a zero price becomes "0.0". sendTypePost and sendTypeFee are stored without
	 * concatenation and can therefore be null values.
	 */
	public Map<String, String>toMap(){
		
		Map<String, String>map = new HashMap<String, String>();
		
		map.put("id", "" + this.id);
		map.put("shopId", "" + this.shopId);
		map.put("shopName", this.shopName + "");
		map.put("province", "" + this.getProvince());
		map.put("provinceName", this.getProvinceName() + "");
		map.put("city", "" + this.getCity());
		map.put("cityName", this.getCityName() + "");
		map.put("dis", "" + this.getDis());
		map.put("disName", this.getDisName() + "");
		map.put("goodsName", this.getGoodsName() + "");
		map.put("logo", this.getLogo() + "");
		map.put("banner", this.getBanner() + "");
		map.put("price", "" + this.getPrice());
		map.put("oldPrice", "" + this.getOldPrice());
		map.put("sendType", this.getSendType() + "");
		map.put("goodsCount", "" + this.getGoodsCount());
		map.put("podZpbz", "" + this.getPodZpbz());
		map.put("podAsfh", "" + this.getPodAsfh());
		map.put("podCjzx", "" + this.getPodCjzx());
		map.put("podQtth", "" + this.getPodQtth());
		map.put("podJbdk", "" + this.getPodJbdk());
		map.put("podHpsjb", "" + this.getPodHpsjb());
		map.put("podJbdkCount", "" + this.getPodJbdkCount());
		map.put("podHpsjbCount", "" + this.getPodHpsjbCount());
		map.put("url", this.getUrl() + "");
		map.put("desc", this.getDesc() + "");
		map.put("images", this.getImages() + "");
		map.put("viewCount", "" + this.getViewCount());
		map.put("createDate", this.getCreateDate() + "");
		map.put("sendTypePost", this.getSendTypePost());
		map.put("sendTypeFee", this.getSendTypeFee());
		map.put("userId", "" + this.getUserId());
		map.put("userName", this.getUserName() + "");
		map.put("userHeadFile", "" + this.getUserHeadFile());
		// Calls getSendTypeName, so toMap has the same requirement that sendType be non-null.
		map.put("sendTypeName", this.getSendTypeName() + "");
		
		//试将扩展参数转Json格式
		try {
			// The "extList" key is added only for a non-empty list; any exception while converting
			// it is swallowed, and the key is then simply absent.
			if(this.extList != null && this.extList.size() > 0){
				List<Map<String, String>> extJsonMap = new ArrayList<Map<String,String>>();
				for(GoodsInfoExt ext : this.extList){
					Map<String,String> extMap = ext.toMap();
					extJsonMap.add(extMap);
				}
				map.put("extList", ToolUtil.listToJson(extJsonMap));
			}
		} catch (Exception e) {
		}
		
		return map;
	}
}
