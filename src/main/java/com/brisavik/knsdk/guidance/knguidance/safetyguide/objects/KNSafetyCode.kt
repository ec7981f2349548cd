/*
 * Lists the safety item kinds with the numeric codes found in route and safety data. The factories
 * find an entry by scanning values() for a matching value, so each value must stay unique, while
 * declaration order does not change any lookup.
 */
package com.brisavik.knsdk.guidance.knguidance.safetyguide.objects

/**
 * value is what the factories and isSameToSafetyData compare against raw codes.
 */
enum class KNSafetyCode(val value: Int) {
    /**
     * Codes 0 to 6, 10 to 15, 20 to 24, 26, 28, 29, 31, 32 and 40 become caution items in the
     * factories; a raw 7 lies inside the caution range but has no entry, so it falls back to
     * TrafficAccidentPos.
     */
    KNSafetyCode_TrafficAccidentPos(0), //교통사고다발구간
    KNSafetyCode_SharpTurnSection(1), // 급커브 구간
    KNSafetyCode_FallingRocksArea(2), //낙석사고 주의구간
    KNSafetyCode_FogArea(3), //안개자주 발생구간
    KNSafetyCode_FallingCaution(4), //추락지점주의
    KNSafetyCode_SlippingRoad(5), //미끄러운 노면
    KNSafetyCode_Hump(6), //과속방지턱
    KNSafetyCode_RailroadCrossing(10), //철길건널목
    KNSafetyCode_ChildrenProtectionZone(11), //보호구역
    KNSafetyCode_RoadNarrows(12), //좁아지는 도로
    KNSafetyCode_SteepDownhillSection(13), //급격한내리막길
    KNSafetyCode_AnimalsAppearingCaution(14), //동물출현지역
    KNSafetyCode_RestArea(15), //졸음쉼터 구간
    KNSafetyCode_DrowsyDrivingAccidentPos(16), //졸음운전사고 다발구간
    KNSafetyCode_UphillSection(17), //급격한 오르막
    KNSafetyCode_CautionSignals(18), //주의신호
    KNSafetyCode_OneTollingGate(20), //하이패스 톨게이트
    KNSafetyCode_CarAccidentPos(21), //차량사고 다발구간
    KNSafetyCode_PedestrianAccidentPos(22), //보행자사고 다발구간
    KNSafetyCode_ChildrenAccidentPos(23), //어린이사고 다발구간
    KNSafetyCode_FrozenRoad(24), //빙판길
    KNSafetyCode_IntentTrafficAccident(26), //고의사고 다발주의
    KNSafetyCode_HeightLimitPos(28), //높이제한
    KNSafetyCode_WeightLimitPos(29), //무게제한
    KNSafetyCode_FogAreaLive(31), //안개실시간
    KNSafetyCode_FrozenRoadLive(32), //빙판실시간
    KNSafetyCode_UnderPassFlood(40), //지하차도침수피해주의
    /**
     * Every factory groups 80 with the caution codes rather than with the cameras.
     */
    KNSafetyCode_ViolationCamera(80),//단속카메라
    KNSafetyCode_MovableSpeedViolationCamera(81),//이동식과속단속카메라
    KNSafetyCode_SpeedViolationCamera(82),//과속단속카메라
    KNSafetyCode_TrafficCollectionCamera(83),//교통정보수집카메라
    KNSafetyCode_BuslaneViolationCamera(84),//버스전용차로위반단속카메라
    KNSafetyCode_OverloadViolationCamera(85),//과적단속카메라
    KNSafetyCode_SignalAndSpeedViolationCamera(86),//신호/과속단속카메라
    KNSafetyCode_ParkingViolationCamera(87),//주정차단속카메라
    KNSafetyCode_CargoViolationCamera(88),//화물신호/과속단속카메라
    KNSafetyCode_BuslaneAndSpeedViolationCamera(89),//버스전용앞차로/과속단속카메라
    KNSafetyCode_SignalViolationCamera(90),//신호위반단속카메라
    KNSafetyCode_LaneAndSpeedViolationCamera(91),//진입로/과속단속카메라
    KNSafetyCode_SpeedViolationSectionInCamera(92),//구간과속카메라(시작구간)
    KNSafetyCode_SpeedViolationSectionOutCamera(93),//구간과속카메라(끝구간)
    KNSafetyCode_ShoulderLaneViolationCamera(94), //갓길차로단속카메라
    KNSafetyCode_CutInViolationCamera(95), //끼어들기위반단속카메라
    KNSafetyCode_SpeedViolationSection(96), // 구간속도위반
    /**
     * Codes 81 to 95 and 98 to 106 become cameras; 97 sits between those ranges, so no factory
     * builds an item for it.
     */
    KNSafetyCode_DrivingLaneViolationCamera(97), // 주행노선 위반
    KNSafetyCode_LandChangeViolationSectionInCamera(98), // 차로변경구간(출발)
    KNSafetyCode_LandChangeViolationSectionOutCamera(99), // 차로변경구간(도착)
    KNSafetyCode_BoxedSpeedViolationCamera(100), // 상자형 과속 단속
    KNSafetyCode_SeatBeltViolationCamera(101), //좌석벨트 미착용 차량 단속
    KNSafetyCode_SpeedViolationBackwardCamera(102), //후면 과속 단속
    KNSafetyCode_SignalAndSpeedViolationBackwardCamera(103), //후면 과속,신호 단속
    KNSafetyCode_OldDieselCamera(104), //노후경유차 단속
    /**
     * 692, 693, 705 and 706 become cameras, and 696 a section-half item, only through the route
     * factory; the other factories return null for them.
     */
    KNSafetyCode_SpeedViolationSectionInOnlyCamera(692), //구간과속 (시작구간)
    KNSafetyCode_SpeedViolationSectionOutOnlyCamera(693), //구간과속 (끝구간)
    KNSafetyCode_SpeedViolationSectionHalf(696), //구간과속 상세
    KNSafetyCode_SpeedViolationSectionInBackwardCamera(105), //구간과속(시작구간)
    KNSafetyCode_SpeedViolationSectionOutBackwardCamera(106), //구간과속(끝구간)
    KNSafetyCode_SpeedViolationSectionInOnlyBackwardCamera(705), //후면 구간과속(시작구간)
    KNSafetyCode_SpeedViolationSectionOutOnlyBackwardCamera(706) //후면 구간과속(끝구간)
}
