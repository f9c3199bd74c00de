package com.lorvitor.data.entity;

/** 一条播放记录: 视频、标题、时长、图片、播放到的位置和时间 */
public class PlayRecordItem extends NormalItem {
}
